/*
 * Builds a raw module with EtfBuilder, loads and links it in a ScriptRunner that has no activity,
 * then calls functions by index with int arguments. The asserts check arithmetic kept in globals,
 * a counting loop, recursion, an int array reached through its handle, and two engine commands.
 */
package com.tordetix.cache2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptVmTest {

	@Test
	public void arithmeticBranchesCallsAndHandlesGiveTheRightValues() throws Exception {
		EtfBuilder b = new EtfBuilder();
		// 7: (a - b) * 3 / 2 % 5, a & b | 8, a << 2 >> 1, a == b, a > b, a < b, each kept in global 0..5
		b.fn(7).load(0).load(1).op(EtfBuilder.SUB).push(3).op(EtfBuilder.MUL).push(2).op(EtfBuilder.DIV).push(5)
				.op(EtfBuilder.REM).storeGlobal(0)
				.load(0).load(1).op(EtfBuilder.AND).push(8).op(EtfBuilder.OR).storeGlobal(1)
				.load(0).push(2).op(EtfBuilder.SHL).push(1).op(EtfBuilder.SHR).storeGlobal(2)
				.load(0).load(1).op(EtfBuilder.EQ).storeGlobal(3)
				.load(0).load(1).op(EtfBuilder.GT).storeGlobal(4)
				.load(0).load(1).op(EtfBuilder.LT).storeGlobal(5);
		// 8: the sum of 1..n in a loop
		EtfBuilder.Fn sum = b.fn(8).locals(2).push(1).store(1);
		int loop = sum.here();
		sum.load(1).load(0).op(EtfBuilder.GT);
		// jump returns a forward target that land(done) fixes later; when i > n the loop exits and
		// returns local 2.
		int done = sum.jump(EtfBuilder.JNZ);
		sum.load(2).load(1).op(EtfBuilder.ADD).store(2).load(1).push(1).op(EtfBuilder.ADD).store(1)
				.jump(EtfBuilder.JMP, loop).land(done).load(2).op(EtfBuilder.RETV);
		// 9: n! by recursion
		EtfBuilder.Fn fact = b.fn(9).load(0).push(2).op(EtfBuilder.LT);
		// When n < 2 the comparison gives 1, JZ does not branch, and the function returns 1.
		int big = fact.jump(EtfBuilder.JZ);
		fact.push(1).op(EtfBuilder.RETV).land(big).load(0).load(0).push(1).op(EtfBuilder.SUB).call(9, 1)
				.op(EtfBuilder.MUL).op(EtfBuilder.RETV);
		// 10: an int array {n, 2n, n!} kept in global 6, returned as its handle
		b.fn(10).push(3).newArray(EtfBuilder.INTS).storeGlobal(6)
				.load(0).loadGlobal(6).push(0).op(EtfBuilder.SET)
				.load(0).push(2).op(EtfBuilder.MUL).loadGlobal(6).push(1).op(EtfBuilder.SET)
				.load(0).call(9, 1).loadGlobal(6).push(2).op(EtfBuilder.SET)
				.loadGlobal(6).op(EtfBuilder.RETV);
		// 11: the length of a string constant joined with n (engine commands 517 and 514)
		b.fn(11).str("n=").load(0).sys(517, 2, true).sys(514, 1, true).op(EtfBuilder.RETV);

		ScriptRunner vm = new ScriptRunner(null);
		vm.load(b.raw());
		vm.linkModules();
		vm.runCall(7, new int[] { 13, 6 });
		// With 13 and 6: (7*3)/2 = 10, and 10 % 5 = 0; 13&6 = 4, |8 = 12; 52>>1 = 26; then eq 0,
		// gt 1, lt 0.
		assertArrayEquals(new int[] { 0, 12, 26, 0, 1, 0 }, java.util.Arrays.copyOf(vm.globals, 6));
		vm.runCall(7, new int[] { 5, 5 });
		// With 5 and 5: 0 for the first expression, 5|8 = 13, 20>>1 = 10; then eq 1, gt 0, lt 0.
		assertArrayEquals(new int[] { 0, 13, 10, 1, 0, 0 }, java.util.Arrays.copyOf(vm.globals, 6));
		assertEquals(55, vm.runCall(8, new int[] { 10 }));
		// With n = 0 the first test 1 > 0 exits at once, so the untouched local 2 is returned as
		// 0.
		assertEquals(0, vm.runCall(8, new int[] { 0 }));
		assertEquals(120, vm.runCall(9, new int[] { 5 }));
		int handle = vm.runCall(10, new int[] { 4 });
		assertArrayEquals(new int[] { 4, 8, 24 }, (int[]) vm.resolveValue(handle));
		assertEquals(handle, vm.globals[6]);
		// "n=" joined with 123 gives "n=123", which has five characters.
		assertEquals(5, vm.runCall(11, new int[] { 123 }));
	}
}
