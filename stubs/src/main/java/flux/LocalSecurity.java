// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package flux;

public class LocalSecurity {
    public void login(Engine engine, String username, String password) throws EngineException {
        engine.login(username, password);
    }

    public void logout(Engine engine) {
        engine.logout();
    }
}
