/*
 * Jackson target holding a single count; unknown JSON keys are ignored.
 */
package com.obririo.hashmaps.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class CountData {
    public int Count;
}
