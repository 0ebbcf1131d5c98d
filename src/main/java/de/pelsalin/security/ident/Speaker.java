/*
 * One known speaker: identity, access level and stored voice vectors.
 */
package de.pelsalin.security.ident;

import java.util.List;

public class Speaker {

	public int id = -1;
	public String name = "";
	public UserLevel userLevel = UserLevel.NORMAL;
	public List<double[]> spk_idents;
	
	public String getDisplayName() {
		return name;
	}
	
}
