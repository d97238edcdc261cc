// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux;

public class Factory {
    public static Factory makeInstance() {
        return new Factory();
    }

    public EngineHelper makeEngineHelper() {
        return new EngineHelper();
    }

    public LocalSecurity makeLocalSecurity() {
        return new LocalSecurity();
    }
}
