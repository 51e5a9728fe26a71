/**
 * Stand-in for the game client's Texts (the game client can't be had). The client's own texts
 * are not in the tree; these are plain labels for the commands and lines the stand-in prints.
 */
public class Texts {
	public static String rightSoftKey = "Exit";
	public static String leftSoftKey = "Menu";
	public static String select = "Select";
	public static String back = "Back";
	public static String cancel = "Cancel";
	public static String playItem = "Play";
	public static String registerItem = "Register";
	public static String serverItem = "Server: ";
	public static String exitItem = "Exit";
	public static String accountItem = "Account";
	public static String tempAccountNotice = "Temporary account";
	public static String pleaseWait = "Please wait";
	public static String[] slotInfoLabels = new String[]{"Name", "Level"};
}
