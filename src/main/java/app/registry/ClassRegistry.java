/*
 * Keeps a global list of classes, accepting only PasswordCipher or its subtypes. register checks
 * each class under a lock on ClassRegistry.class and throws RuntimeException for any other class,
 * leaving the list unchanged.
 */
package app.registry;

import crypto.PasswordCipher;

import java.util.ArrayList;
import java.util.List;

public class ClassRegistry
{
    public static final List<Class> registeredClasses = new ArrayList<Class>();
    
    public static void register(final Class cls) {
        synchronized (ClassRegistry.class) {
            // A null cls makes isAssignableFrom throw NullPointerException before anything is
            // added.
            if (!PasswordCipher.class.isAssignableFrom(cls)) {
                throw new RuntimeException("Expected a class derived from " + PasswordCipher.class.getSimpleName());
            }
            // There is no duplicate check, so a class registered twice appears twice.
            registeredClasses.add(cls);
        }
    }
}
