/*
 * One line of a config file; an empty key marks a comment-only line.
 */
package QuariRix.lib;

public class ConfigItem
{
	public String strKey = "";
	public String strValue = "";
	public String strComment = "";
}
