/*
 * Adds nothing to ExchangeBlock; it is a distinct subtype of the same holder.
 */
package unnamed;

public final class ExchangeSubBlock extends ExchangeBlock {
}
