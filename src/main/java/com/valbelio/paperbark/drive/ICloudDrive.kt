package com.valbelio.paperbark.drive

/**
 * iCloud Drive as a destination. It carries no credential, token, or OAuth
 * state; only its display label.
 */
public object ICloudDrive {
    /** The label shown for this destination. */
    public const val LABEL: String = "iCloud Drive"
}
