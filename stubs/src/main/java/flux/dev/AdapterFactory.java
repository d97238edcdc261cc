// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux.dev;

import prisato.FlowChartImpl;

/** A plug-in's factory; the engine hands it the flow chart its actions are made on. */
public interface AdapterFactory {
    void init(FlowChartImpl flowChart);
}
