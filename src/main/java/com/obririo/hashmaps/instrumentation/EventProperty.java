/*
 * Keys for per-event properties. AriaService.LogEvent uses each constant's name() as the property
 * key, so renaming a constant changes the recorded key.
 */
package com.obririo.hashmaps.instrumentation;

public enum EventProperty
{
    // GENERAL -----------------------------------------------------------------------------------------
    api_name,
    api_params,
    distance,
    error_name,
    footer_tab_name,
    permission_type,
    personalization_type,
    place_name,
    query,
    recommendation_index,
    saved_group_name,
    state,
    status_code,
    target_name,
    topic_count,
    topic_name,
    type,
    url
}
