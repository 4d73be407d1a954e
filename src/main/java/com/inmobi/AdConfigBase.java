package com.inmobi;

/**
 * Base of the configs that {@link ConfigLoader} hands out.
 */
public abstract class AdConfigBase {
}
