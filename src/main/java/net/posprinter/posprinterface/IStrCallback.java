package net.posprinter.posprinterface;

/**
 * A text result, such as a found printer or a query's answer.
 */
public interface IStrCallback {
    void receive(String text);
}
