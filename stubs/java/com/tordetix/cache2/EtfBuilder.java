// The builder of the stand-in content's scripts (stubs.content.GameInit), which the script tests use too.
package com.tordetix.cache2;

import com.tordetix.util.LzwCompressor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: writes a script in the .etf layout that ScriptVm.parseEtf reads (header, string
 * table, functions with their bytecode, exported names, module list), LZW-packed as CacheManager
 * loads "name.etf". Only the opcodes the tests use have a method; op() writes any one-byte one.
 * Function indices 0-6 are the entry functions: init, update, packet, input, paint, destroy, event.
 */
public class EtfBuilder {
	// one-byte opcodes for op(): each pops two values and pushes the result; RETV returns the top
	public static final int ADD = 1, SUB = 2, MUL = 3, DIV = 4, REM = 5, AND = 8, OR = 9, SHL = 10, SHR = 11,
			EQ = 17, GT = 18, LT = 19, RETV = 38;
	// element of an array handle: GET (array, index -> value), SET (value, array, index)
	public static final int GET = 54, SET = 55;
	// jumps: JMP always, JNZ/JZ pop the top and jump when it is not zero / zero
	public static final int JMP = 33, JNZ = 34, JZ = 35;
	// the int array type for newArray
	public static final int INTS = 3;

	private final int moduleId;
	private final List<String> strings = new ArrayList<String>();
	private final List<Fn> functions = new ArrayList<Fn>();
	private final List<Object[]> exports = new ArrayList<Object[]>();
	private final List<String> modules = new ArrayList<String>();

	/** A main script. */
	public EtfBuilder() {
		this(0);
	}

	/** A module of another script needs an id of its own (1-15), which its string constants carry. */
	public EtfBuilder(int moduleId) {
		this.moduleId = moduleId;
	}

	/** The function at index; functions before it that do not exist yet are added empty. */
	public Fn fn(int index) {
		while (functions.size() <= index) {
			functions.add(new Fn());
		}
		return functions.get(index);
	}

	/** Exports function fn under name, for ScriptVm.invoke ("GameNotify", "GameCommand", ...). */
	public EtfBuilder export(String name, int fn) {
		exports.add(new Object[] { name, fn });
		return this;
	}

	/** Names a module to load and link: call its function f as call((k << 12) | f, ...), k = 1 for the first. */
	public EtfBuilder module(String name) {
		modules.add(name);
		return this;
	}

	/** The value a script pushes for a string constant. */
	private int string(String s) {
		int index = strings.indexOf(s);
		if (index < 0) {
			strings.add(s);
			index = strings.size() - 1;
		}
		return 0x80000000 | moduleId << 16 | index;
	}

	/** The layout, packed as stored under "name.etf". */
	public byte[] build() {
		return LzwCompressor.compress2(raw());
	}

	/** The layout as parseEtf reads it. */
	public byte[] raw() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(0x45474C03); // "EGL" format 3
			out.writeShort(0); // flags: the script has its own stack
			out.writeShort(moduleId);
			out.writeInt(0);
			out.writeShort(16); // globals
			out.writeShort(1024); // stack size
			charString(out, "");
			charString(out, "");
			out.writeInt(0);
			if (!strings.isEmpty()) {
				out.writeShort(0x5354); // "ST"
				out.writeShort(strings.size());
				out.writeShort(length(strings));
				for (String s : strings) {
					charString(out, s);
				}
			}
			out.writeShort(0x4354); // "CT"
			out.writeShort(functions.size());
			int codeLength = 0;
			for (Fn f : functions) {
				codeLength += 1 + 2 + 4 + f.code.size();
			}
			out.writeInt(codeLength);
			for (Fn f : functions) {
				out.writeByte(0); // no name
				out.writeShort(f.locals);
				out.writeInt(f.code.size());
				f.code.writeTo(out);
			}
			out.writeShort(0x4342); // "CB"
			out.writeShort(exports.size());
			int exportLength = 0;
			for (Object[] e : exports) {
				exportLength += length((String) e[0]) + 2;
			}
			out.writeShort(exportLength);
			for (Object[] e : exports) {
				charString(out, (String) e[0]);
				out.writeShort((Integer) e[1]);
			}
			out.writeShort(0x4C42); // "LB"
			out.writeShort(modules.size());
			out.writeShort(length(modules));
			for (String m : modules) {
				charString(out, m);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int length(String s) {
		return s.length() * 2 + (s.length() < 128 ? 1 : 2);
	}

	private static int length(List<String> list) {
		int n = 0;
		for (String s : list) {
			n += length(s);
		}
		return n;
	}

	private static void charString(DataOutputStream out, String s) throws IOException {
		if (s.length() < 128) {
			out.writeByte(s.length());
		} else {
			out.writeShort(0x8000 | s.length());
		}
		out.writeChars(s);
	}

	/** One function's bytecode. Its arguments are locals 0.. and its own locals follow them. */
	public class Fn {
		final ByteArrayOutputStream code = new ByteArrayOutputStream();
		int locals;

		/** How many locals the function has besides its arguments. */
		public Fn locals(int count) {
			locals = count;
			return this;
		}

		public Fn push(int value) {
			return op(51).i32(value);
		}

		/** Pushes a string constant. */
		public Fn str(String s) {
			return push(string(s));
		}

		public Fn load(int local) {
			return op(27).i32(local);
		}

		/** Pops the top into the local. */
		public Fn store(int local) {
			return op(28).i32(local);
		}

		public Fn loadGlobal(int global) {
			return op(61).i32(global);
		}

		/** Pops the top into the global. */
		public Fn storeGlobal(int global) {
			return op(62).i32(global);
		}

		/** Calls function fn with the top argc values as its arguments; it leaves what it returns with RETV. */
		public Fn call(int fn, int argc) {
			return op(36).op(argc).i16(fn);
		}

		/**
		 * External command id (engine, UI node, ScriptContext or game command) with the top argc
		 * values as its arguments, first pushed first; result true pushes what it returns.
		 */
		public Fn sys(int id, int argc, boolean result) {
			return op(39).i16(id).op(argc).op(result ? 1 : 0);
		}

		/** Sets elements of the int array in the global, in index, value pairs. */
		public Fn set(int global, int... pairs) {
			for (int i = 0; i < pairs.length; i += 2) {
				push(pairs[i + 1]).loadGlobal(global).push(pairs[i]).op(SET);
			}
			return this;
		}

		/** Pops a size and pushes the handle of a new array of that type. */
		public Fn newArray(int type) {
			return op(56).op(type);
		}

		/** The offset the next opcode gets, a target for jump. */
		public int here() {
			return code.size();
		}

		/** A jump to a known target. */
		public Fn jump(int op, int target) {
			return op(op).i16(target);
		}

		/** A jump forward: give what it returns to land() where the target is. */
		public int jump(int op) {
			jump(op, 0);
			return code.size() - 2;
		}

		/** Makes the forward jump at patch land on the next opcode. */
		public Fn land(int patch) {
			byte[] b = code.toByteArray();
			b[patch] = (byte) (here() >> 8);
			b[patch + 1] = (byte) here();
			code.reset();
			code.write(b, 0, b.length);
			return this;
		}

		/** Any opcode byte, or a raw operand byte. */
		public Fn op(int b) {
			code.write(b);
			return this;
		}

		private Fn i16(int v) {
			return op(v >> 8).op(v);
		}

		private Fn i32(int v) {
			return i16(v >> 16).i16(v);
		}
	}
}
