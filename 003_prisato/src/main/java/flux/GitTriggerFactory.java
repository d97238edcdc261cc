package flux;

import flux.dev.AdapterFactory;

import prisato.FlowChartImpl;
import prisato.GitTriggerImpl;

/**
 * GitTrigger factory.
 * 
 */
public class GitTriggerFactory implements AdapterFactory
{
  // flowChart that contains this
  private FlowChartImpl flowChart;

  /**
   * Initialize the reference to the enclosing flowchart.
   * 
   * @param flowChart the enclosing flowchart
   */
  public void init(FlowChartImpl flowChart)
  {
    // Kept so every trigger made by this factory belongs to the same flowchart.
    this.flowChart = flowChart;
  }

  /**
   * Create a new gitTrigger.
   * 
   * @param name the name of the gitTrigger
   * @return the new gitTrigger
   */
  public GitTrigger makeGitTrigger(String name)
  {
    // Each call returns a new trigger bound to the flowchart given to init; before init that
    // flowchart is null.
    return new GitTriggerImpl(flowChart, name);
  }
}
