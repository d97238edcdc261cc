// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package prisato.audittrail;

public class AuditTrailConstants {
    /** Name of the audit-trail property that holds an action's result. */
    public static final String RESULT = "result";
}
