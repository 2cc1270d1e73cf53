/*
 * Relays progress-listener callbacks to a script object by calling, through the JSEngine, the
 * script method of the same name with the arguments in an Object array.
 */
package org.ixvefen.utils;

import org.ixvefen.JSEngine.JSEngine;

public class DpProgressAdapter implements IDpProgressListener {

  private JSEngine engine;
  private Object scrObj;

  public DpProgressAdapter(JSEngine engine, Object scrObj) {
    this.engine = engine;
    this.scrObj = scrObj;
  }

  @Override
  public void processStarted(long processLength) {
    engine.callObjectMethod(scrObj, "processStarted", new Object[]{new Long(processLength)});
  }

  @Override
  public void processEnded() {
    engine.callObjectMethod(scrObj, "processEnded", new Object[0]);
  }

  @Override
  public void processStep(int stepType, Object someInfo) {
    // someInfo is passed on as is, beside the step type boxed as an Integer.
    engine.callObjectMethod(scrObj, "processStep", new Object[]{new Integer(stepType), someInfo});
    
  }

}
