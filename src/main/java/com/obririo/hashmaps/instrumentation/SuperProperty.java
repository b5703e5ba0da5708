/*
 * Keys for values registered through Instrumentation.AddSuperProperty.
 */
package com.obririo.hashmaps.instrumentation;

public enum SuperProperty {
    account_userid,
    account_type,
    feature
}
