package net.dorvavan.ffbox.common.nemesis;

/** What a countermeasure block does to the Nemesis scan: jam it, or offer a false signature. */
public enum NemesisCountermeasureMode {
    JAMMER,
    DECOY
}
