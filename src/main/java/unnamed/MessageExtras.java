/*
 * Shared key names so sender and intent readers agree on data fields.
 */
package unnamed;

/**
 * Keys of a push message's data, also used as extras of the intent the notification opens.
 */
public class MessageExtras {

    public static final String IMAGE = "image";
    public static final String BACKGROUND = "background";
}
