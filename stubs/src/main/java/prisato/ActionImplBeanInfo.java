// Stand-in for the workflow engine's API (not the engine itself): only what the trigger plug-ins call.
package prisato;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/** Base of the actions' BeanInfo classes, which describe their properties to the designer. */
public class ActionImplBeanInfo extends SimpleBeanInfo {

    /** The properties common to all actions: none in this stand-in. */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        return new PropertyDescriptor[0];
    }

    /**
     * Describes the named property of the named class, read by the given getter and written by
     * the matching setter. The required flag, order, editor class name and secret flag are kept
     * as the descriptor's values of those names.
     */
    protected PropertyDescriptor makePropertyDescriptor(String name, String displayName, String className,
            String getter, boolean required, String editorClassName, int order, boolean expert, boolean hidden,
            boolean preferred, boolean secret) throws ClassNotFoundException, IntrospectionException {
        Class<?> beanClass = Class.forName(className, false, getClass().getClassLoader());
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        PropertyDescriptor descriptor = new PropertyDescriptor(name, beanClass, getter, setter);
        descriptor.setDisplayName(displayName);
        descriptor.setExpert(expert);
        descriptor.setHidden(hidden);
        descriptor.setPreferred(preferred);
        descriptor.setValue("required", required);
        descriptor.setValue("order", order);
        if (editorClassName != null) {
            descriptor.setValue("editor", editorClassName);
        }
        descriptor.setValue("secret", secret);
        return descriptor;
    }
}
