package net.posprinter.model;

/**
 * How an image is turned into printer dots.
 */
public enum AlgorithmType {
    None,
    Threshold
}
