/*
 * Declares the one endpoint contract that the trigger publishes both as a SOAP service and as a
 * REST resource. Through it a remote caller can start the waiting flow chart with or without
 * variables, stop the service, or ask whether it is still listening.
 */
package prisato;

import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@WebService(targetNamespace="http://flux.ly")
@Path("/")
public interface FlowChartListener
{
	@WebMethod(operationName = "expediteWithVariables")
	@POST
	@Path("expediteWithVariables")
	public long expedite(@WebParam(name = "variables") @XmlJavaTypeAdapter(StringMapAdapter.class) Map<String, String> variables);
	
	@WebMethod(operationName = "expedite")
	@GET
	@Path("expedite")
	public long expedite();
	
	@WebMethod(operationName = "dispose")
	@POST
	@Path("dispose")
    public void dispose();
	
	@WebMethod(operationName = "running")
	@GET
	@Path("running")
    public boolean isRunning();

}
