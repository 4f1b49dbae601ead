package stubs.content;

import com.tordetix.cache2.EtfBuilder;

/**
 * Stand-in for the game's first script, game_init, which the repo lacks with the rest of the
 * game's content. Built with the script tests' EtfBuilder, it puts TEXT on screen through the
 * engine's UI commands, connects to the game server at the address of the jad key ServerUrl, and
 * keeps the id and value of each activity-level key event (11, 994-998) it gets in the script
 * variables varKey and varKeyValue.
 */
public class GameInit {
	public static final String TEXT = "Stand-in game_init";

	public static byte[] build() {
		EtfBuilder init = new EtfBuilder();
		EtfBuilder.Fn f = init.fn(0);
		// a root node (global 0) at 20, 40 holding a white text node (global 1), both 280 x 30,
		// painted by the engine (slot 31 = -1)
		int[] slots = { 3, 4, 5, 6, 31, 57 };
		int[][] values = { { 20, 40, 280, 30, -1, 0xFFFFFF }, { 0, 0, 280, 30, -1, 0xFFFFFF } };
		for (int g = 0; g < 2; g++) {
			f.push(70).newArray(EtfBuilder.INTS).storeGlobal(g);
			for (int i = 0; i < slots.length; i++) {
				f.push(values[g][i]).loadGlobal(g).push(slots[i]).op(EtfBuilder.SET);
			}
		}
		f.loadGlobal(0).str("root").sys(8497, 2, false);
		f.loadGlobal(1).str("label").str(TEXT).sys(8241, 3, false);
		f.loadGlobal(0).loadGlobal(1).push(0).sys(8210, 3, false);
		for (int id : new int[] { 11, 994, 995, 996, 997, 998 }) {
			f.push(id).sys(13104, 1, false);
		}
		f.str("ServerUrl").sys(51, 1, true).sys(69, 1, false);
		init.fn(6).str("varKey").sys(13097, 0, true).sys(54, 2, false)
				.str("varKeyValue").sys(13095, 0, true).sys(54, 2, false);
		return init.build();
	}
}
