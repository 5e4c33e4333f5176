// Stand-in for the Quettra portrait service's user portrait: the fields the plugin reads.
package com.quettra.portraitlib;

public class Portrait {
	public Basics basics = new Basics();
	public Interests interests = new Interests();

	public static class Basics {
		public String gender = "", mcc = "", mnc = "", carrier = "", age = "", locale = "", device = "",
				googleAdId = "", country = "", city = "";
		public String[] lifeStages = {};
	}

	public static class Interests {
		public String[] categories = {}, interests = {};
		public Brands brands = new Brands();
	}

	public static class Brands {
		public String[] strong = {}, medium = {}, weak = {};
	}
}
