/*
 * Callbacks that a Prompt dialog runs for its OK and Cancel buttons.
 */
package ir.dralevel.dialog;

public interface IPrompt {
    public void startYes();

    public void startNo();
}
