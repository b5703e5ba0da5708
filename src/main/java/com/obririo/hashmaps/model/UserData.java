/*
 * Jackson-bound source user of a tag response; HashTag treats AccountType as 1-based.
 */
package com.obririo.hashmaps.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class UserData {

    public String Name;
    public String Uid;
    public String ExternalId;
    public int AccountType;
}
