/*
 * Callback that takes one argument and returns a Bundle.
 */
package ir.dralevel.common;

import android.os.Bundle;

public interface RunnableValue {
	  Bundle run(Object arg);
}
