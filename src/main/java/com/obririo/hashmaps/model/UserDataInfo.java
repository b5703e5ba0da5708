/*
 * Holds per-user activity counters, all starting at 0.
 */
package com.obririo.hashmaps.model;

public class UserDataInfo {

    public int numOfPhotos;
    public int saveCount;
    public int visitCount;
    public int topicCount;
    public int numOfTags;
    public int numOfComments;
    public int score;
}
