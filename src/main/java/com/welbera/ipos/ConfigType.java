/*
 * Each constant picks one set of device models, and a model can belong to several sets.
 */
package com.welbera.ipos;

/**
 * Per-model native settings that Configuration.Match looks up.
 */
public enum ConfigType {
    Empty, Rubbish, PreRecord
}
