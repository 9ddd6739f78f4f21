/*
 * Maps the contact type codes 0, 1 and 2 to the names email, phone and pin. Any other code returns
 * null.
 */
package app.analytics;

public final class ContactTypeNames
{
    public static String contactTypeName(final int contactType)
    {
        switch (contactType)
        {
            case 0:
                return "email";
            case 1:
                return "phone";
            case 2:
                return "pin";
        }
        return null;
    }
}
