/*
 * Jackson-bound holder for the personalization Type that HashTag copies.
 */
package com.obririo.hashmaps.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class Personalization {

    public int Type;
}
