package spry.model;

/**
 * The concrete lot insertion that the JSON summaries read back as.
 */
public class ActualLotInsertion extends LotInsertion {
}
