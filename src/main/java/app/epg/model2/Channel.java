/*
 * Holds a channel's name and number; equality compares number only.
 */
package app.epg.model2;

public class Channel {
	public String name;
	public int number;
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Channel && ((Channel) obj).number == number;
	}
}
