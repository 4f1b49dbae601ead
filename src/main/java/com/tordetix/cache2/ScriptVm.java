/*
 * Interprets a compact bytecode for script modules loaded from a binary image, using one int array
 * per VM as both operand stack and call-frame store. parseEtf fills the function table, code,
 * globals and name tables, and linkModules resolves referenced modules through a static name
 * registry. execute, runCall or invoke then enter runLoop, which dispatches opcodes and advances
 * pc and stackTop from the opSizes and opStackDeltas tables. Arrays and host objects reach scripts
 * only as int handles into a static slot table shared by all VMs under one lock; each handle packs
 * a slot index, type bits and a reuse counter. A run can be suspended between instructions, kept
 * as an int array and resumed later with a supplied value.
 */
package com.tordetix.cache2;

import com.tordetix.cache.ResourceCache;
import com.tordetix.engine.ScriptContext;
import com.tordetix.sprite.Sprite;
import com.tordetix.android.opengl.TextureCache;
import com.tordetix.util.ByteStreams;
import com.tordetix.util.DownloadQueue;
import com.tordetix.util.GeoMath;
import javax.ui.GameView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * locals is a single array holding arguments, callee locals, the four saved words of each call and
 * temporaries; stackTop indexes the top slot and is -1 when the stack is empty. Subclasses supply
 * callExternal, through which opcodes 39 and 70 reach host code. execute holds the static lock for
 * the whole run, so runs started through execute on different VMs do not overlap.
 */
public abstract class ScriptVm {
    
    /** 方法堆栈 */
    protected int[] locals;
    /** 堆叠分配的栈顶 */
    protected int stackTop;
    /** 当前堆栈帧 */
    protected int frameBase;
    /** 外部函数调用的参数缓冲 */
    protected int[] argBuffer = new int[20];
    
    /**
     * String constants of this module, indexed by the low 16 bits of a string reference that has
     * bit 31 set; see resolveValue.
     */
    protected String[] stringTable;
    /**
     * Names of the modules this one references, read from the last image section; linkModules puts
     * the VM registered under externalNames[i] into modules[i + 1].
     */
    protected String[] externalNames;
    /**
     * Maps an exported function name to its function index in this module, stored as a Short;
     * invoke searches it across all linked modules.
     */
    protected Hashtable nameIndex;
    /**
     * Starts at 5; parseEtf adds the name-index size to it when flags is 0 and replaces it with
     * that size otherwise.
     */
    protected int localsCount = 5;
    /** 全局变量区 */
    protected int[] globals;

    /** code段 */
    protected byte[] code;
    /** 当前模块，当前函数*/
    protected int moduleIndex, funcIndex;
    /** funcIndex * 3 */
    protected int functionBase;
    /** 方法表 */
    protected int[] functionTable;
    /**
     * Absolute index into the current module's code array, not relative to the function start;
     * runLoop keeps going while it is below the function's end offset.
     */
    protected int pc;
    /** 调用深度 */
    protected int callDepth;
    
    /**
     * Set by suspend, typically from inside an external call; runLoop checks it before each
     * instruction unless its checks are switched off.
     */
    protected boolean suspended;
    /**
     * Snapshot from saveState, taken when a run stops on suspension: five header words followed by
     * the live stack. It is null when nothing is waiting.
     */
    protected int[] savedState;
    /**
     * Set by resumeWith; the next execute with entry value 3 consumes it and continues from
     * savedState instead of starting a call.
     */
    protected boolean pendingResume;
    
    /** 引用其他模块的容器 */
    protected ScriptVm[] modules;
    /**
     * Low byte of the image's magic number. The name index and module reference sections are read
     * only when it is at least 1.
     */
    public byte formatVersion = 0;
    /**
     * Makes execute return at once when entered again; runCall clears and then restores it so that
     * a nested call can run from inside a script.
     */
    protected boolean running;

    /**
     * Equals MODE_MASTER when the owner is a ScriptContext. In that mode global writes are also
     * passed to DownloadQueue.requestData along with the owner's session id.
     */
    protected byte mode;

    /**
     * Per-slot 8-bit reuse counter, bumped on every allocation of the slot and copied into bits 21
     * to 28 of the handle; it wraps after 255.
     */
    protected static byte[] handleRefs;
    /**
     * Free-list links between slots: a free slot points to the next free one, and an allocated
     * slot holds 0, which tryRelease uses to tell that the slot is in use.
     */
    protected static short[] handleNext;
    /**
     * freeHead is a sentinel slot whose link names the next slot to hand out; freeTail is the last
     * free slot, and released slots are appended after it.
     */
    protected static int freeHead, freeTail;
    /**
     * Static slot table shared by every VM. Slots below handleCapacity form a ring of temporaries
     * for storeObject, and the slots above are managed through the free list.
     */
    protected static Object[] handles;
    /**
     * Next temporary slot for storeObject, wrapping within 0 to handleCapacity - 1.
     */
    protected static int nextHandle;
    /**
     * Set to MAX_HANDLE on first init. It must be a power of two, because storeObject wraps
     * nextHandle with the mask handleCapacity - 1.
     */
    protected static int handleCapacity;

    /**
     * Image header fields. flags 0 means this VM allocates its own locals array, and moduleId is
     * compared with bits 16 to 30 of string references from other modules.
     */
    protected short flags, moduleId;
    
    private final static int MODE_MASTER = 2;
    
    /**
     * One bit per slot pinned by cloneValue with pin set, so that reset can release those slots;
     * it grows on demand to cover the current handle table length.
     */
    protected byte[] pinBitmap;
    
    /**
     * Static map from module name to loaded VM, filled by registerModule and read by linkModules.
     * A module must be registered before any module that names it is linked.
     */
    private static Hashtable registry = new Hashtable();
    /**
     * Resource keys mapped to values; reset removes their textures from the "ui" cache when
     * ResourceCache does not hold them.
     */
    protected Hashtable pendingValues = new Hashtable();
    
    /**
     * Host object; it decides mode in the constructor and supplies sessionId in master mode.
     */
    public Object owner;
    public String name;
    
    /**
     * Byte length of each instruction, indexed by opcode and added to pc after the switch for
     * every opcode that does not continue. The table-jump opcodes add their table size before this
     * advance.
     */
    public static final byte[] opSizes = new byte[]{
        0, 1, 1, 1, 1, 1, 1
        , 1, 1, 1, 1, 1, 5
        , 6, 6, 0, 0, 1, 1
        , 1, 2, 2, 2, 2, 5
        , 6, 6, 5, 5, 2, 0
        , 0, 0, 3, 3, 3, 4
        , 1, 1, 5, 2, 2, 2
        , 2, 0, 0, 2, 0, 0
        , 1, 1, 5, 3, 2, 1
        , 1, 2, 1, 3, 1, 1
        , 5, 5, 3, 0, 13, 9
        , 3, 6, 6, 9, 6, 7
        , 5, 5
    };
    
    /**
     * Net change to stackTop for each opcode, applied after the switch. Opcodes write their result
     * relative to the stackTop they started with (stackTop + 1 for a push) and rely on this entry
     * to move the top. Branches and calls that continue adjust stackTop themselves.
     */
    public static final byte[] opStackDeltas = new byte[]{
        0, -1, -1, -1, -1, -1, -1
        , -1, -1, -1, -1, -1, 0
        , 1, 1, 0, 0, -1, -1
        , -1, 0, 0, 0, 0, 0
        , 1, 1, 1, -1, 1, 0
        , 0, 0, 0, -1, -1, 0
        , 0, 0, 0, 0, -2, 0
        , -2, -1, -1, 0, 0, 0
        , 0, -2, 1, 1, 1, -1
        , -3, 0, -1, 1, -1, -3
        , 1, -1, 1, 0, 3, 2
        , 2, 2, 2, 0, 1, 2
        , -1, 0
    };
    /**
     * Guards the static handle state and is also held for the whole of execute.
     */
    protected static Object lock = new Object();
    /**
     * Initial count of temporary slots; the table starts at four times this size.
     */
    private final static int MAX_HANDLE = 32;
    
    /**
     * Only a ScriptContext owner gets master mode; any other owner leaves mode at 0.
     */
    protected ScriptVm(Object owner) {
        this.owner = owner;
        if (owner instanceof ScriptContext) {
            this.mode = (byte)MODE_MASTER;
        }
    }
    
    /**
     * Fetches and runs instructions of the current function until pc reaches the function's end
     * offset, a top-level return is hit, or a suspension occurs. The local copies of code,
     * functionTable and functionEnd are swapped whenever a call or return changes module. The
     * fields moduleIndex, funcIndex, functionBase, frameBase and stackTop hold the state, so
     * saveState can capture it. Passing isInExecute as true turns the suspension check off.
     */
    public void runLoop(boolean isInExecute) {
        // These copies are cached per module; every cross-module call and return reloads them.
        int[] functionTable = modules[moduleIndex].functionTable;
        byte[] code = modules[moduleIndex].code;
        
        // functionTable entries come in triples: nameLength << 16 | local count, code start, code
        // end.
        int functionEnd = modules[moduleIndex].functionTable[functionBase + 2];
        while (pc < functionEnd) { 
            // The suspension check runs before the fetch, so the saved pc names the next
            // instruction to run and no instruction is left half done.
            if(!isInExecute && suspended) {
                savedState = saveState();
                break; 
            }
            
            // The opcode is a signed byte; the table lookups below mask it to 0..255.
            int opCode = code[pc];
            switch (opCode) {
            case 51:
                locals[stackTop + 1] = GeoMath.readInt(code, pc + 1);
                break;
            case 52:
                locals[stackTop + 1] = GeoMath.readShort(code, pc + 1);
                break;
            // Array read: the array handle sits below the index; the index is masked to 30 bits
            // and the element replaces the handle's slot.
            case 59:
                int[] array = (int[])resolveValue(locals[stackTop - 1]);
                locals[stackTop - 1] = array[locals[stackTop] & 0x3FFFFFFF];
                break;
            // Array write: the value is at stackTop - 2, the handle at stackTop - 1 and the index
            // on top.
            case 60:
                array = (int[])resolveValue(locals[stackTop - 1]);
                array[locals[stackTop] & 0x3FFFFFFF] = locals[stackTop - 2];
                break;
            // The same read and write, with the index taken from the byte after the opcode instead
            // of from the stack.
            case 42:
                array = (int[])resolveValue(locals[stackTop]);
                locals[stackTop] = array[code[pc + 1]];
                break;
            case 43:
                array = (int[])resolveValue(locals[stackTop]);
                array[code[pc + 1] & 0x3FFFFFFF] = locals[stackTop - 1];
                break;
            case 10:
                locals[stackTop - 1] <<= locals[stackTop];
                break;
            case 11:
                locals[stackTop - 1] >>= locals[stackTop];
                break;
            case 8:
                locals[stackTop - 1] &= locals[stackTop];
                break;
            case 9:
                locals[stackTop - 1] |= locals[stackTop];
                break;
            case 1:
                locals[stackTop - 1] += locals[stackTop];
                break;
            case 2:
                locals[stackTop - 1] -= locals[stackTop];
                break;
            // Global increment. Bits 2 to 5 of the first operand byte select the module: zero
            // means the current module's own globals; otherwise they give an index into that
            // module's modules list, and the global index is masked to 26 bits. In master mode the
            // new value is mirrored.
            case 12:
                if ((code[pc + 1] & 60) == 0) modules[moduleIndex].globals[GeoMath.readInt(code, pc + 1)]++;
                else {
                    modules[moduleIndex].modules[code[pc + 1] >> 2 & 15].globals[GeoMath.readInt(code, pc + 1) & 0x3FFFFFF]++;
                }
                if (mode == MODE_MASTER) {
                    if ((code[pc + 1] & 60) == 0) {
                        DownloadQueue.requestData(((ScriptContext)owner).sessionId, ByteStreams.readBigEndianInt(code, pc + 1),
                                modules[moduleIndex].globals[ByteStreams.readBigEndianInt(code, pc + 1)]);
                    } else {
                        DownloadQueue.requestData(((ScriptContext)owner).sessionId, ByteStreams.readBigEndianInt(code, pc + 1),
                            modules[moduleIndex].modules[code[pc + 1] >> 2 & 15].globals[GeoMath.readInt(code, pc + 1) & 0x3FFFFFF]);
                    }
                }
                break;
            // Pushes a global plus the signed byte immediate at pc + 5, using the same module
            // selector as the increment above; 14 subtracts instead.
            case 13:
                if ((code[pc + 1] & 60) == 0) {
                    locals[stackTop + 1] = modules[moduleIndex].globals[GeoMath.readInt(code, pc + 1)]+ code[pc + 5];
                } else {
                    locals[stackTop + 1] = modules[moduleIndex].modules[code[pc + 1] >> 2 & 15].globals[GeoMath
                            .readInt(code, pc + 1) & 0x3FFFFFF]+ code[pc + 5];
                }
                break;
            case 14:
                if ((code[pc + 1] & 60) == 0) {
                    locals[stackTop + 1] = modules[moduleIndex].globals[GeoMath.readInt(code, pc + 1)] - code[pc + 5];
                } else {
                    locals[stackTop + 1] = modules[moduleIndex].modules[code[pc + 1] >> 2 & 15].globals[GeoMath
                        .readInt(code, pc + 1) & 0x3FFFFFF] - code[pc + 5];
                }
                break;
            // Frame locals are addressed by a 4-byte operand relative to frameBase, so slot 0 is
            // the first argument.
            case 24:
                locals[frameBase + GeoMath.readInt(code, pc + 1)]++;
                break;
            case 25:
                locals[stackTop + 1] = locals[frameBase + GeoMath.readInt(code, pc + 1)] + code[pc + 5];
                break;
            case 26:
                locals[stackTop + 1] = locals[frameBase + GeoMath.readInt(code, pc + 1)] - code[pc + 5];
                break;
            // newArray takes the element type from the operand byte and the length from the stack
            // top, and the handle replaces the length.
            case 56:
                locals[stackTop] = newArray(code[pc + 1], locals[stackTop]);
                break;
            // The slot is released only when tryRelease's checks pass; the stack value is zeroed
            // in either case.
            case 57:
                tryRelease(locals[stackTop]);
                locals[stackTop] = 0;
                break;
            // On an Object[] handle, getElement yields an element reference rather than the
            // element itself; see getElement.
            case 40:
                locals[stackTop] = getElement(locals[stackTop], code[pc + 1]);
                break;
            case 41:
                setElement(locals[stackTop], code[pc + 1], locals[stackTop - 1]);
                break;
            // Global store using the same selector; in master mode the raw 4-byte operand is sent
            // as the key together with the value.
            case 62:
                if ((code[pc + 1] & 60) == 0) {
                    modules[moduleIndex].globals[GeoMath.readInt(code, pc + 1)] = locals[stackTop];
                } else {
                    modules[moduleIndex].modules[code[pc + 1] >> 2 & 15].globals[GeoMath.readInt(code, pc + 1) & 0x3FFFFFF] = locals[stackTop];
                }
                if (mode == MODE_MASTER) {
                    DownloadQueue.requestData(((ScriptContext)owner).sessionId, GeoMath.readInt(code, pc + 1), locals[stackTop]);
                }
                break;
            case 61:
                if ((code[pc + 1] & 60) == 0) {
                    locals[stackTop + 1] = modules[moduleIndex].globals[GeoMath.readInt(code, pc + 1)];
                } else {
                    locals[stackTop + 1] = modules[moduleIndex].modules[code[pc + 1] >> 2 & 15].globals[GeoMath.readInt(code, pc + 1) & 0x3FFFFFF];
                }
                break;
            // Indirect global access through a packed reference taken from the stack; getGlobal
            // and setGlobal describe the encoding.
            case 49:
                locals[stackTop] = getGlobal(locals[stackTop]);
                break;
            case 50:
                setGlobal(locals[stackTop], locals[stackTop - 1]);
                break;
            case 3:
                locals[stackTop - 1] *= locals[stackTop];
                break;
            // Integer division and remainder. A zero divisor throws ArithmeticException, which
            // execute catches and logs, and then sets stackTop to -1.
            case 4:
                locals[stackTop - 1] /= locals[stackTop];
                break;
            case 5:
                locals[stackTop - 1] %= locals[stackTop];
                break;
            // Pushes three frame locals in one instruction; the stack delta accounts for all
            // three.
            case 65:
                int offset1 = frameBase + GeoMath.readInt(code, pc + 1);
                int offset2 = frameBase + GeoMath.readInt(code, pc + 5);
                int offset3 = frameBase + GeoMath.readInt(code, pc + 9);
                locals[stackTop + 1] = locals[offset1];
                locals[stackTop + 2] = locals[offset2];
                locals[stackTop + 3] = locals[offset3];
                break;
            case 66:
                locals[stackTop + 1] = locals[frameBase + GeoMath.readInt(code, pc + 1)];
                locals[stackTop + 2] = locals[frameBase + GeoMath.readInt(code, pc + 5)];
                break;
            // Pushes element code[pc + 5] of the int[] held in a frame local.
            case 71:
                array = (int[])resolveValue(locals[frameBase + GeoMath.readInt(code, pc + 1)]);
                locals[stackTop + 1] = array[code[pc + 5]];
                break;
            // Comparisons leave 1 or 0 in the lower slot. Opcodes 20 to 23 compare the top with a
            // signed byte immediate in place, and 23 tests for inequality.
            case 17:
                locals[stackTop - 1] = locals[stackTop - 1] == locals[stackTop] ? 1 : 0;
                break;
            case 18:
                locals[stackTop - 1] = locals[stackTop - 1] > locals[stackTop] ? 1 : 0;
                break;
            case 19:
                locals[stackTop - 1] = locals[stackTop - 1] < locals[stackTop] ? 1 : 0;
                break;
            case 20:
                locals[stackTop] = locals[stackTop] == code[pc + 1] ? 1 : 0;
                break;
            case 21:
                locals[stackTop] = locals[stackTop] > code[pc + 1] ? 1 : 0;
                break;
            case 22:
                locals[stackTop] = locals[stackTop] < code[pc + 1] ? 1 : 0;
                break;
            case 23:
                locals[stackTop] = locals[stackTop] == code[pc + 1] ? 0 : 1;
                break;
            // Allocates an int[] of the 16-bit size and pushes a temporary handle to it. Unless
            // the value is cloned, the slot is reused after handleCapacity further storeObject
            // calls.
            case 58:
                locals[stackTop + 1] = storeObject(new int[GeoMath.readShort(code, pc + 1)]);
                break;
            // Jump targets are unsigned 16-bit offsets from the function's code start, and
            // continue skips the generic advance. A conditional jump pops its condition itself
            // when taken and through the stack delta when not.
            case 33:
                pc = functionTable[functionBase + 1] + (GeoMath.readShort(code, pc + 1) & 0xFFFF);
                continue;
            case 34:
                if (locals[stackTop] != 0) {
                    pc = functionTable[functionBase + 1] + (GeoMath.readShort(code, pc + 1) & 0xFFFF);
                    stackTop--;
                    continue;
                }
                break;
            case 35:
                if (locals[stackTop] == 0) {
                    pc = functionTable[functionBase + 1] + (GeoMath.readShort(code, pc + 1) & 0xFFFF);
                    stackTop--;
                    continue;
                }
                break;
            // Return without a value. The top four slots hold the caller's saved pc, funcIndex,
            // moduleIndex and frameBase, reading down from the top, so the callee must leave
            // exactly those words above its locals. stackTop then drops to just below the callee
            // frame, which discards the arguments. At depth 0, runLoop returns and leaves the
            // stack as it is.
            case 37:
                if (callDepth != 0) {
                    pc = locals[stackTop];
                    funcIndex = locals[stackTop - 1];
                    moduleIndex = locals[stackTop - 2];
                    functionTable = modules[moduleIndex].functionTable;
                    code = modules[moduleIndex].code;
                    int calleeFrame = frameBase;
                    frameBase = locals[stackTop - 3];
                    callDepth--;
                    stackTop = calleeFrame - 1;
                    functionBase = funcIndex * 3;
                    functionEnd = functionTable[functionBase + 2];
                    continue;
                }
                return;
            // Return with a value: the value sits above the saved words and is moved into the
            // callee frame's first slot, where the first argument was, and that slot becomes the
            // new top. For example, with callee frameBase 8 the result lands in locals[8] and
            // stackTop becomes 8.
            case 38:
                if (callDepth != 0) {
                    int returnValue = locals[stackTop];
                    pc = locals[stackTop - 1];
                    funcIndex = locals[stackTop - 2];
                    moduleIndex = locals[stackTop - 3];
                    functionTable = modules[moduleIndex].functionTable;
                    code = modules[moduleIndex].code;
                    int calleeFrame = frameBase;
                    frameBase = locals[stackTop - 4];
                    callDepth--;
                    stackTop = calleeFrame;
                    locals[stackTop] = returnValue;
                    functionBase = funcIndex * 3;
                    functionEnd = functionTable[functionBase + 2];
                    continue;
                }
                return;
            // Sorted lookup table: default offset at pc + 1, entry count at pc + 3, key width at
            // pc + 5, then entries of key plus 2-byte offset starting at pc + 6. With 3 entries of
            // 2-byte keys the table spans (2 + 2) * 3 + 6 = 18 bytes. Both the chosen offset and
            // the table size are added to pc, and the generic opSizes advance still follows.
            case 45:
                // 有序查找表跳转
                int entryCount = GeoMath.readShort(code, pc + 3);
                int keySize = code[pc + 5];
                int key = locals[stackTop];
                int tableSize = (keySize + 2) * entryCount + 6;
                int jumpOffset = searchTable(code, pc + 6, entryCount, keySize, key);
                if (jumpOffset >= 0) {
                    pc += jumpOffset;
                } else {
                    pc += GeoMath.readShort(code, pc + 1) & 0xFFFF;
                }
                pc += tableSize;
                break;
            // Dense range table: default offset at pc + 1, low at pc + 3, high at pc + 7, then one
            // 2-byte offset per value from pc + 11; the value 0xFFFF marks a hole that takes the
            // default. For low 10, high 12 and selector 11, the entry is read at pc + 13 and the
            // table length is 3 * 2 + 11 = 17.
            case 44:
                // 连续区间跳转表
                int low = GeoMath.readInt(code, pc + 3);
                int high = GeoMath.readInt(code, pc + 7);
                int selector = locals[stackTop];
                int tableLength = (high - low + 1) * 2 + 11;
                if (selector >= low && selector <= high) {
                    int caseOffset = GeoMath.readShort(code, (selector - low) * 2 + (pc + 11)) & 0xFFFF;
                    if (caseOffset == 0xFFFF) {
                        pc += GeoMath.readShort(code, pc + 1) & 0xFFFF;
                    } else {
                        pc += caseOffset;
                    }
                } else {
                    pc += GeoMath.readShort(code, pc + 1) & 0xFFFF;
                }
                pc += tableLength;
                break;
            // Calls. Opcode 36 carries the function reference in its operand at pc + 2, while 46
            // pops it from the stack. The top 4 bits of the reference select a module and the low
            // 12 bits the function.
            case 36:
            case 46:
                int argCount = code[pc + 1] & 0xFF;
                int target;
                if (opCode == 36) {
                    target = GeoMath.readShort(code, pc + 2) & 0xFFFF;
                } else {
                    target = locals[stackTop] & 0xFFFF;
                    stackTop--;
                }
                int targetModule;
                if ((target & 0xF000) != 0) {
                    targetModule = target & 0xF000;
                    targetModule >>= 12;
                    // A direct call from a non-root module carries a module number relative to
                    // that module's own modules list; it is mapped by identity to the matching
                    // index in this VM's list. Indirect references are already absolute, because
                    // opcode 63 translates them when they are pushed.
                    if (moduleIndex != 0 && opCode == 36) {
                        ScriptVm referenced = modules[moduleIndex].modules[targetModule];
                        for (int i = 0; i < modules.length; i++) {
                            if (referenced == modules[i]) {
                                targetModule = i;
                                break;
                            }
                        }
                    }
                    functionTable = modules[targetModule].functionTable;
                    code = modules[targetModule].code;
                    target &= 0xFFF;
                } else if (opCode == 36) {
                    targetModule = moduleIndex;
                } else {
                    targetModule = 0;
                    functionTable = modules[targetModule].functionTable;
                    code = modules[targetModule].code;
                }
                // The arguments already on the stack become the callee's first locals. For
                // example, with stackTop 9, 2 arguments and 3 locals, the frame starts at 8 and
                // slots 10 to 12 are zeroed. The saved frameBase, moduleIndex, funcIndex and
                // return pc go to slots 13 to 16, and stackTop ends at 16.
                int newFrame = stackTop - argCount + 1;
                int calleeLocals = functionTable[target * 3] & 0xFFFF;
                int firstLocal = stackTop + 1;
                for (int i = firstLocal; i <= stackTop + calleeLocals; i++) {
                    locals[i] = 0;
                }
                stackTop += calleeLocals;
                locals[stackTop + 1] = frameBase;
                locals[stackTop + 2] = moduleIndex;
                locals[stackTop + 3] = funcIndex;
                // The return address points past this call instruction: pc + 4 for the direct form
                // and pc + 2 for the indirect form.
                if (opCode == 36) {
                    locals[stackTop + 4] = pc + 4;
                } else {
                    locals[stackTop + 4] = pc + 2;
                }
                stackTop += 4;
                frameBase = newFrame;
                moduleIndex = targetModule;
                callDepth = callDepth + 1;
                funcIndex = target;
                functionBase = funcIndex * 3;
                pc = functionTable[functionBase + 1];
                functionEnd = functionTable[functionBase + 2];
                continue;
            // Pushes a function reference for a later indirect call. Its module number is
            // rewritten from the current module's list to this VM's list, so opcode 46 can use it
            // without translation.
            case 63:
                short functionRef = GeoMath.readShort(code, pc + 1);
                if (moduleIndex != 0) {
                    int refModule = (0xF000 & functionRef) >> 12;
                    ScriptVm referencedVm = modules[moduleIndex].modules[refModule];
                    for (int i = 0; i < modules.length; i++) {
                        if (referencedVm == modules[i]) {
                            refModule = i;
                            break;
                        }
                    }
                    functionRef = (short)(refModule << 12 | functionRef & 0xFFF);
                }
                locals[(stackTop + 1)] = functionRef;
                break;
            // Element access with the index taken from the stack: 54 reads into the handle's slot,
            // and 55 writes the value that sits below the handle.
            case 54:
                locals[stackTop - 1] = getElement(locals[stackTop - 1], locals[stackTop]);
                break;
            case 55:
                setElement(locals[stackTop - 1], locals[stackTop], locals[stackTop - 2]);
                break;
            case 53:
                locals[stackTop + 1] = code[pc + 1];
                break;
            // External call: copies the top arguments into the shared argBuffer, pops them and
            // calls callExternal. Any Throwable is printed and the result becomes 0, so the script
            // continues. With result flag 1, opcode 39 pushes the result, while 70 stores it into
            // the frame local named at pc + 5. At most 20 arguments fit in the buffer, and slots
            // past the count keep values from earlier calls.
            case 39:
                short externalId = GeoMath.readShort(code, pc + 1);
                int externalArgCount = code[pc + 3] & 255;
                int resultFlag = code[pc + 4];
                System.arraycopy(locals, stackTop - externalArgCount + 1, argBuffer, 0, externalArgCount);
                stackTop -= externalArgCount;
                int externalResult = 0;
                try {
                    externalResult = callExternal(externalId, argBuffer);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (resultFlag == 1) {
                    locals[(stackTop + 1)] = externalResult;
                    stackTop += 1;
                }
                break;
            case 70:
                externalId = GeoMath.readShort(code, pc + 1);
                externalArgCount = code[pc + 3] & 255;
                resultFlag = code[pc + 4];
                System.arraycopy(locals, stackTop - externalArgCount + 1, argBuffer, 0, externalArgCount);
                stackTop -= externalArgCount;
                externalResult = 0;
                try {
                    externalResult = callExternal(externalId, argBuffer);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (resultFlag == 1) {
                    locals[frameBase + GeoMath.readInt(code, pc + 5)] = externalResult;
                }
                break;
            case 27:
                locals[stackTop + 1] = locals[frameBase + GeoMath.readInt(code, pc + 1)];
                break;
            case 28:
                locals[frameBase + GeoMath.readInt(code, pc + 1)] = locals[stackTop];
                break;
            // Duplicates the slot code[pc + 1] positions below the top onto the stack.
            case 29:
                locals[stackTop + 1] = locals[stackTop - code[pc + 1]];
                break;
            // Logical and / or on truthiness, giving 1 or 0.
            case 6:
                locals[stackTop - 1] = locals[stackTop - 1] != 0 && locals[stackTop] != 0 ? 1 : 0;
                break;
            case 7:
                locals[stackTop - 1] = locals[stackTop - 1] == 0 && locals[stackTop] == 0 ? 0 : 1;
                break;
            case 69:
                locals[stackTop + 1] = locals[frameBase + GeoMath.readInt(code, pc + 1)];
                locals[stackTop + 2] = code[pc + 5];
                break;
            // Paired pushes that combine immediates, frame locals and int[] elements in a single
            // dispatch.
            case 67:
                int firstByte = code[pc + 1];
                int secondByte = code[pc + 2];
                locals[stackTop + 1] = firstByte;
                locals[stackTop + 2] = secondByte;
                break;
            case 68:
                firstByte = code[pc + 1];
                offset1 = frameBase + GeoMath.readInt(code, pc + 2);
                locals[stackTop + 1] = firstByte;
                locals[stackTop + 2] = locals[offset1];
                break;
            case 72:
                firstByte = code[pc + 1];
                offset1 = frameBase + GeoMath.readInt(code, pc + 2);
                int elementIndex = code[pc + 6];
                locals[stackTop + 1] = firstByte;
                locals[stackTop + 2] = ((int[])resolveValue(locals[offset1]))[elementIndex];
                break;
            // Element read whose index is the stack top plus a frame local; opcode 74 uses the
            // frame local alone as the index.
            case 73:
                int summedIndex = locals[stackTop] + locals[frameBase + GeoMath.readInt(code, pc + 1)];
                locals[stackTop - 1] = getElement(locals[stackTop - 1], summedIndex);
                break;
            case 74:
                int localIndex = locals[frameBase + GeoMath.readInt(code, pc + 1)];
                locals[stackTop] = getElement(locals[stackTop], localIndex);
                break;
            }
            // Generic advance for every opcode that did not continue; an opcode with no case in
            // the switch gets only this.
            stackTop += opStackDeltas[opCode & 0xFF];
            pc += opSizes[opCode & 0xFF];
        }
    }
    
    /** 临时句柄在前 handleCapacity 个槽位中循环使用 */
    public static int storeObject(Object obj) { 
        synchronized (lock) {
            if (obj == null) return 0;
            
            handles[nextHandle] = obj;
            int tmp = nextHandle;
            nextHandle = nextHandle + 1 & handleCapacity - 1;
            int ref = bumpRefCount(tmp);
            return ref |= tagHandleType(obj, tmp);
        }
    } 
       
    /**
     * Adds the type bits that getElement and setElement dispatch on: byte 1, short 2 and int 3 in
     * bits 16 to 19, bit 30 for Object[], and 4 for any other object; boolean[] keeps type 0.
     */
    protected static int tagHandleType(Object obj, int handle) { 
        if (!(obj instanceof boolean[])) {
            if ((obj instanceof byte[])) {
                handle |= 65536;
            } else if ((obj instanceof short[])) {
                handle |= 131072;
            } else if ((obj instanceof int[])) {
                handle |= 196608;
            } else if ((obj instanceof Object[])) {
                handle |= 1073741824;
            } else {
                handle |= 262144;
            }
        }
        return handle;
    }
    
    /**
     * Places a host object in a lasting slot and returns its tagged handle, creating the table
     * first if needed. With a VM the slot comes from that VM's allocSlot, which subclasses may
     * override; without a VM it comes straight from the free list.
     */
    public static int registerHandle(ScriptVm vm, Object handle) {
        initHandleTable();
        int index = vm == null ? takeFreeHandle() : vm.allocSlot();
        handles[index] = handle;
        int ref = bumpRefCount(index);
        return ref |= tagHandleType(handle, index);
    }
    
    /**
     * Keyed by name; a later module with the same name replaces the earlier entry.
     */
    public static void registerModule(ScriptVm module) {
        registry.put(module.name, module);
    }
  
    /**
     * Packs frameBase, moduleIndex, pc, funcIndex and callDepth into slots 0 to 4, then the live
     * stack locals[0..stackTop], giving a length of stackTop + 6. With an empty stack (stackTop
     * -1), only the five header words remain. restoreState reverses this.
     */
    protected int[] saveState() { 
        int[] savedLocals = new int[stackTop + 6];
        
        savedLocals[0] = frameBase;
        savedLocals[1] = moduleIndex;
        savedLocals[2] = pc;
        savedLocals[3] = funcIndex;
        savedLocals[4] = callDepth;
        if (stackTop >= 0) System.arraycopy(locals, 0, savedLocals, 5, stackTop + 1);
        
        return savedLocals;
    } 
    
    /**
     * Creates the table once with 4 * MAX_HANDLE = 128 slots. Slot 31 acts as the list head, and
     * slots 32 to 127 form a circular list that ends back at 31, so the first allocation returns
     * 32. Slots 0 to 30 never join the free list.
     */
    private static void initHandleTable() {
        if (handles == null) {
            handleCapacity = MAX_HANDLE;
            handles = new Object[handleCapacity << 2];
            handleNext = new short[handles.length];
            for (int i = handleCapacity - 1; i < handles.length - 1; i++)
                handleNext[i] = ((short)(i + 1));
            handleNext[(handles.length - 1)] = ((short)(handleCapacity - 1));
            freeHead = handleCapacity - 1;
            freeTail = (handles.length - 1);
            handleRefs = new byte[handles.length];
        }
    } 
    
    /**
     * 执行指定的方法
     * @param value 模块索引 << 12 | 方法索引
     * @param values 方法参数
     */
    public synchronized void execute(int value, int[] values) { 
        synchronized (lock) {
            if (running) return;

            try {
                running = true;
                if((pendingResume) && (value == 3)) {
                    pendingResume = false;
                    resume();
                } else if ((!suspended)  || (value != 3)) {
                    this.moduleIndex = (value >> 12 & 0xF);
                    this.funcIndex = (value & 0xFFF);
                    this.functionBase = (this.funcIndex * 3);
                    if (values != null) { System.arraycopy(values, 0, locals, 0, values.length); }
                    int argCount = (values == null ? 0 : values.length);
                    int functionInfo = modules[this.moduleIndex].functionTable[functionBase];
    
                    int localsCount = 0x0FFFF & functionInfo;
                    // The stack top covers the arguments plus the function's zeroed local slots;
                    // for example, 2 arguments and 3 locals give stackTop 4.
                    this.stackTop = (argCount + localsCount - 1);
    
                    this.frameBase = 0;
                    this.callDepth = 0;
    
                    for (int j = 0; j < localsCount; j++) {
                        locals[(j + argCount)] = 0;
                    }
                    this.pc = modules[this.moduleIndex].functionTable[functionBase + 1];
    
                    runLoop(suspended);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.stackTop = -1;
            } finally {
                running = false;
            }
        }
    }

    /**
     * 从指定的handle获取指定下标上的元素值
     * @param handle 数组句柄
     * @param elementIndex 元素下标
     * @return 元素值
     */
    protected int getElement(int handle, int elementIndex) {
        int value = 0;
        if ((handle & 1073741824) != 0) { value = (0x4000FFFF & handle | elementIndex << 16 | 0x20000000); } else {
            Object obj = handles[(0xFFFF & handle)];
            switch ((handle >> 16 & 0xF)) {
            case 0:
                value = ((boolean[]) obj)[elementIndex] ? 1 : 0;
                break;
            case 1:
                value = ((byte[]) obj)[elementIndex];
                break;
            case 2:
                value = ((short[]) obj)[elementIndex];
                break;
            case 3:
                value = ((int[]) obj)[elementIndex];
            }
        }
        return value;
    }
    
    /**
     * With bit 31 clear, bits 26 to 29 pick a module in this VM's modules list, with 0 meaning
     * this VM, and the low 26 bits give the global index. With bit 31 set, the low 26 bits index
     * the current frame's locals. For example, (2 << 26) | 5 reads modules[2].globals[5].
     */
    public int getGlobal(int h) {
        int vm;
        int ref;
        if ((h & 0x80000000) == 0) {
            vm = h >> 26 & 0xF;
            ref = vm == 0 ? globals[(h & 0x3FFFFFF)] : modules[vm].globals[(h & 0x3FFFFFF)];
        } else {
            ref = locals[frameBase + (h & 0x3FFFFFF)];
        }
        return ref;
    }
    /**
     * 恢复之前保存的状态， 并根据状态执行
     */
    protected void resume() {
        this.suspended = false;
        if (this.savedState != null) {
            int[] state = this.savedState;
            this.savedState = null;
            restoreState(state);
            try {
                runLoop(false);
            } catch (Exception e) {
                e.printStackTrace();
                this.stackTop = -1;
            }}
    }

    /**
     *  调用指定方法并返回栈顶的值
     */
    public synchronized int runCall(int value, int[] args) { 
        int defaultValue = 0;
        int[] states = null;
        try {
            if (!this.running) { 
                execute(value, args); 
                defaultValue = this.stackTop < 0 ? 0 : locals[this.stackTop]; 
            } else {
                states = saveState();
                this.running = false;
                execute(value, args);
                defaultValue = this.stackTop >= 0 ? locals[this.stackTop] : 0;
                restoreState(states);
                this.running = true;
            }
        } catch (Exception e) {
            if ((this.owner instanceof SceneManager)) {
                System.out.println("\u811a\u672c\u6267\u884c\u5f02\u5e38\uff1a" + ((SceneManager)this.owner).name + ", currentVM = " + 
                        this.moduleIndex + ", EIP = " + this.pc);
            }
            e.printStackTrace();
            defaultValue = 0;
        }
        return defaultValue;
    }

    /**
     * The inverse of saveState, with stackTop recovered as the array length minus 6.
     * functionTable, code and functionEnd are not part of the snapshot; runLoop reloads them from
     * moduleIndex and functionBase.
     */
    protected void restoreState(int[] state) {
        frameBase = state[0];
        moduleIndex = state[1];
        pc = state[2];
        funcIndex = state[3];
        callDepth = state[4];
        functionBase = (funcIndex * 3);
        stackTop = (state.length - 6);
        if (stackTop >= 0) System.arraycopy(state, 5, locals, 0, stackTop + 1); 
    }

    /**
     * Binary search over size entries starting at offset. Each entry is a key of compareSize bytes
     * (1, 2, or otherwise 4) followed by a 2-byte offset, and the keys must be sorted ascending as
     * signed values. It returns the offset stored with the matching key, or -1 when no key
     * matches.
     */
    protected int searchTable(byte[] tables, int offset, int size, int compareSize, int target) { 
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = low + high >> 1;
            int pivotOffset = offset + (compareSize + 2) * mid;
            int current = 0;
            if (compareSize == 1) {
                current = tables[pivotOffset];
            } else if (compareSize == 2) {
                current = GeoMath.readShort(tables, pivotOffset);
            } else {
                current = GeoMath.readInt(tables, pivotOffset);
            }
            if (current == target) {
                return GeoMath.readShort(tables, pivotOffset + compareSize);
            }
            if (current < target) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return -1;
    }

    /**
     * Host functions for opcodes 39 and 70, selected by funcId. args holds the popped arguments in
     * push order from index 0, and the return value is used only when the instruction's result
     * flag is 1.
     */
    protected abstract int callExternal(short funcId, int[] args) throws IOException;
    
    /**
     * Looks the name up in the nameIndex of every linked module and calls the match through
     * runCall, placing the module index in bits 12 and up. If several modules export the name, the
     * last one in modules wins. Unknown names return 0 without running anything.
     */
    public synchronized int invoke(String func, int[] args) { 
        int entry = -1;
        for (int i = 0; i < this.modules.length; i++) {
            if (this.modules[i] == null) continue;
            Short n = (Short)this.modules[i].nameIndex.get(func);
            if (n != null) {
                entry = n.shortValue() + (i << 12);
            }
        }
        if (entry != -1) {
            return runCall(entry, args);
        }
        return 0;
    } 
   
    /**
     * Drops this VM's tables and returns every slot pinned by this VM to the free list; other
     * handles stay in the shared table.
     */
    public void reset() { 
        this.globals = null;
        this.locals = null;
        this.stringTable = null;
        this.functionTable = null;
        if (pinBitmap != null) {
            for (int i = 0; i < pinBitmap.length; i++) {
                int v = pinBitmap[i];
                // Bit j of byte i stands for slot i * 8 + j; bits beyond the table length are
                // skipped.
                for (int j = 0;j < 8; j++) {
                    int index = i << 3 | j;
                    if (index >= handles.length) break;
                    if ((v & 1 << j) != 0) releaseHandle(index);
                } 
            } 
            this.pinBitmap = null;
        } 
        
        // Textures for pending keys are removed only when ResourceCache does not hold the key; for
        // a Sprite, each of its image names is checked separately.
        if (GameView.useGlSurface) {
            Enumeration keys = this.pendingValues.keys();
            while (keys.hasMoreElements()) { 
                String key = (String)keys.nextElement();
                if (!ResourceCache.isLoaded(key)) {
                    Object value = this.pendingValues.get(key);
                    if ((value instanceof Sprite)) {
                        String[] names = ((Sprite)value).getNames();
                        for (int i = 0; i < names.length; i++) {
                            if (!ResourceCache.isLoaded(names[i])) {
                                TextureCache.removeImage("ui", names[i]);
                            }
                        }
                        continue;
                    }
                    TextureCache.removeImage("ui", key);
                }
            }
            this.pendingValues.clear();
        }
    }
    
    /**
     * Parses the image, then leaves the VM with an empty stack and no frame, ready for linkModules
     * and execute. A parse error surfaces as IOException before these registers change.
     */
    public void load(byte[] source) throws IOException {
        parseEtf(source);
        this.stackTop = -1;
        this.frameBase = -1;
        this.pc = 0;
        this.funcIndex = 0;
        initHandleTable();
    }
    
    /**
     * Writes through the same packed reference as getGlobal. Only writes to globals are mirrored
     * in master mode, with the whole reference sent as the key; writes to frame locals are not
     * mirrored.
     */
    public void setGlobal(int index, int value) {
        if ((index & 0x80000000) == 0) {
            int vm = index >> 26 & 0xF;

            if (vm == 0) {
                this.globals[(index & 0x3FFFFFFF)] = value;
            } else {
                this.modules[vm].globals[(index & 0x3FFFFFF)] = value;
            }
            if(this.mode == MODE_MASTER) {
                DownloadQueue.requestData(((ScriptContext)this.owner).sessionId, index, value);
            }
        } else {
            this.locals[(this.frameBase + (index & 0x3FFFFFFF))] = value;
        }
    }

    /**
     * Allocates a typed array in a lasting slot from allocSlot. Types 0 to 3 (boolean, byte,
     * short, int) put the type in bits 16 to 19. Every other type, including 0xb for String[],
     * becomes an Object[]-style handle with bit 30 set.
     */
    protected int newArray(byte type, int size) { 
        int index = allocSlot();

        switch (type) {
        case 0:/* boolean */
            handles[index] = new boolean[size];
            break;
        case 1:/* byte */
            handles[index] = new byte[size];
            break;
        case 3:/* int */
            handles[index] = new int[size];
            break;
        case 2:/* short */
            handles[index] = new short[size];
            break;
        case 0xb: /* string */
            handles[index] = new String[size];
            break;
        default:
            handles[index] = new Object[size];
            break;
        }
        int ref = bumpRefCount(index);
        return (type < 4) ? (ref |= (index | type << 16)) : (ref |= (index | 1073741824));
    }
    
    /**
     * Overridable hook for lasting slots, used by newArray, cloneValue and registerHandle.
     */
    public int allocSlot() { 
        return takeFreeHandle();
    } 

    
    /**
     * Unlinks the slot after the head sentinel and marks it in use with link 0. When the next free
     * slot is the tail, the table first grows by half, for example from 128 to 192 slots. The new
     * slots are chained after the old tail and end back at the head, and the links and counters
     * are copied over.
     */
    private static int takeFreeHandle() { 
        synchronized (lock) {
            if (handleNext[freeHead] == freeTail) {
                int count = handles.length / 2;
                Object[] newHandles = new Object[handles.length + count];
                short[] newHandleNext = new short[newHandles.length];
                byte[] newHandleRefs = new byte[newHandles.length];
                System.arraycopy(handles, 0, newHandles, 0, handles.length);
                System.arraycopy(handleNext, 0, newHandleNext, 0, handleNext.length);

                for (int i = handles.length; i < newHandleNext.length; i++)
                    newHandleNext[i] = ((short)(i + 1));
                newHandleNext[(newHandleNext.length - 1)] = ((short)freeHead);
                newHandleNext[freeTail] = ((short)handles.length);
                System.arraycopy(handleRefs, 0, newHandleRefs, 0, handleRefs.length);
                handles = newHandles;
                handleNext = newHandleNext;
                freeTail = (newHandleNext.length - 1);
                handleRefs = newHandleRefs;
            }
            int freeIdx = handleNext[freeHead] & 0xFFFF;
            handleNext[freeHead] = handleNext[freeIdx];
            handleNext[freeIdx] = 0;
            return freeIdx;
        } 
    }
    
    /**
     * Clears the slot and appends it after freeTail, taking over the tail's link so the list stays
     * circular. The slot's reuse counter is left as it is.
     */
    public static void releaseHandle(int c) { 
        synchronized (lock) {
            handles[c] = null;
            short f = handleNext[freeTail];
            handleNext[freeTail] = (short)c;
            handleNext[c] = f;
            freeTail = c;
        }
    } 
    
    /**
     * Reads the image in a fixed order: magic (two values accepted), flags, module id, a skipped
     * word, global and local counts, and two strings and an int that are not kept. Then come
     * sections, each opened by a 2-byte marker: an optional string table, the required function
     * section, and, for format 1 or later, the export name index and the referenced module names.
     * Each section's declared byte total must be used up exactly, or IOException is thrown.
     */
    public void parseEtf(byte[] buf) throws IOException { 
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
        int magic = in.readInt();
        if ((magic != 1162300418) && (magic != 1162300419)) { throw new IOException("Invalid ETF file! Head Code miss match."); }

        this.formatVersion = (byte)(magic & 0xFF);
        this.flags = in.readShort();
        this.moduleId = in.readShort();
        in.skip(4L);
        short globalCount = in.readShort();
        short localCount = in.readShort();
        ByteStreams.readCharString(in);
        ByteStreams.readCharString(in);
        in.readInt();
        short marker = in.readShort();
        String[] stringTable;
        short count;
        if (marker == 21332) {
            count = in.readShort();
            if (count <= 0) throw new IOException("Invalid ETF file!");
            stringTable = new String[count];

            short totalLength = in.readShort();
            short index = 0;
            while (totalLength > 0) {
                String str = ByteStreams.readCharString(in);
                // The byte cost charged for each string is 2 per char plus 1, or plus 2 from 128
                // chars up; a 3-char string costs 7.
                if (str.length() < 128) {
                    totalLength -= (str.length() * 2 + 1);
                } else {
                    totalLength -= (str.length() * 2 + 2);
                }
                stringTable[index++] = str;
            }
            if ((totalLength != 0) || (index != stringTable.length)) {
                throw new IOException("Invalid ETF file!");
            }
            marker = in.readShort();
        } else {
            stringTable = new String[0];
        }
        if (marker != 17236) throw new IOException("Invalid ETF file!");

        count = in.readShort();
        if (count <= 0) throw new IOException("Invalid ETF file!");
        int[] functionTable = new int[count * 3];

        int codeLength = in.readInt();
        byte[] code = new byte[codeLength];

        int index = 0;
        int current = 0;

        // Each function record is a name-length byte, the name (skipped), a 2-byte count stored in
        // the low half of the first triple word, a 4-byte code length, and the code. Calls read
        // that count as the local slot count. Bodies are packed one after another, so start and
        // end are absolute offsets into code. The declared total covers the headers too: a 4-byte
        // name and a 10-byte body use 1 + 4 + 2 + 4 + 10 = 21.
        for (int i = 0; i < count; i++) {
            byte nameLength = in.readByte();
            codeLength--;
            in.skip(nameLength & 0xFF);
            int retSize = in.readShort() & 0xFFFF;
            int length = in.readInt();
            functionTable[index] = ((nameLength & 0xFF) << 16 | retSize);
            functionTable[(index + 1)] = current;
            in.read(code, current, length);
            functionTable[(index + 2)] = (current + length);
            current += length;
            codeLength = codeLength - (nameLength & 0xFF) - 2 - 4 - length;
            index += 3;
        }
        if (codeLength != 0) throw new IOException("Invalid ETF file!");

        if (this.formatVersion >= 1) {
            marker = in.readShort();
            if (marker != 17218) {
                throw new IOException("Invalid ETF file!");
            }
            count = in.readShort();
            if (count < 0) { throw new IOException("Invalid ETF file!"); }
            this.nameIndex = new Hashtable();
            short nameRemaining = in.readShort();
            for (int i = 0; i < count; i++) {
                String varName = ByteStreams.readCharString(in);
                if (varName.length() < 128)
                    nameRemaining = (short)(nameRemaining - (varName.length() * 2 + 1));
                else {
                    nameRemaining = (short)(nameRemaining - (varName.length() * 2 + 2));
                }
                short var = in.readShort();
                nameRemaining -= 2;
                this.nameIndex.put(varName, new Short(var));
            }
            if (nameRemaining != 0) { throw new IOException("Invalid ETF file!"); }
            
            // With flags 0 the name count is added to the starting value of 5; otherwise it
            // replaces it.
            if(this.flags == 0) {
                this.localsCount += this.nameIndex.size();
            } else {
                this.localsCount = this.nameIndex.size();
            }
            
            marker = in.readShort();
            if (marker != 19522) { throw new IOException("Invalid ETF file!"); }
            count = in.readShort();
            if (count < 0) { throw new IOException("Invalid ETF file!"); }

            this.externalNames = new String[count];

            int externalRemaining = in.readShort();
            for (int i = 0; i < count; i++) { 
                this.externalNames[i] = ByteStreams.readCharString(in);
                if (this.externalNames[i].length() < 128)
                    externalRemaining = (short)(externalRemaining - (this.externalNames[i].length() * 2 + 1));
                else {
                    externalRemaining = (short)(externalRemaining - (this.externalNames[i].length() * 2 + 2));
                }
            }
            if (externalRemaining != 0) throw new IOException("Invalid ETF file!");
        }
        // Counts are read as signed shorts and masked to 0..65535 here. When flags is nonzero,
        // this method creates no locals array.
        this.globals = new int[65535 & globalCount];
        if(this.flags == 0) {
            this.locals = new int[65535 & localCount];
        }
        this.stringTable = stringTable;
        this.functionTable = functionTable;
        this.code = code;
    }
    
    /**
     * Same as execute with no arguments; no result is read.
     */
    public synchronized void runFunction(int value) { 
        execute(value, null);
    }

    /**
     * Length of any supported array, 0 for null and 1 for any other object.
     */
    protected int arrayLength(Object object) { 
        return object instanceof boolean[] ? ((boolean[])object).length : object instanceof byte[] ? ((byte[])object).length : object instanceof short[] ? ((short[])object).length : object instanceof int[] ? ((int[])object).length : object instanceof Object[] ? ((Object[])object).length : object == null ? 0 : 1;
    } 
   
    
    /**
     * Forgets all registered modules; modules lists already built by linkModules keep their
     * entries.
     */
    public static void clearRegistry() {
        registry.clear();
    }

    /**
     * For Object[] handles the int is first turned into an object with resolveValue, so a script
     * can store strings, handles or elements. Primitive arrays take the value narrowed to their
     * type, with boolean true for any nonzero value. Unknown type bits are ignored.
     */
    protected void setElement(int handle, int index, int value) {
        Object obj = handles[(handle & 0xFFFF)];
        if ((handle & 0x40000000) != 0) {
            ((Object[])obj)[index] = resolveValue(value);
        } else {
            switch((handle >> 16 & 0xF)) {
            case 0:
                ((boolean[])obj)[index] = (value != 0);
                break;
            case 1:
                ((byte[])obj)[index] = ((byte)value);
                break;
            case 2:
                ((short[])obj)[index] = ((short)value);
                break;
            case 3:
                ((int[])obj)[index] = value;
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * 获取句柄中指定类型的内容值
     * @param pointer 句柄或字符串常量引用
     * @return 句柄对应的对象
     */
    public Object resolveValue(int pointer) { 
        Object type = null;
        if (pointer == 0) { type = null; } 
        else if ((pointer & 0x80000000) != 0) {
            short id = (short)(pointer >> 16 & 0x7FFF);
            if (id == 0) {
                type = stringTable[(pointer & 0xFFFF)];
            } else {
                if (id != this.modules[this.moduleIndex].moduleId) {
                    for (int i = 1; i < this.modules.length; i++) {
                        if (id != this.modules[i].moduleId)
                            continue;
                        return this.modules[i].stringTable[(pointer & 0xFFFF)];
                    }
                    return null;
                }
                type = this.modules[this.moduleIndex].stringTable[(pointer & 0xFFFF)];
            }
        } else { type = handles[(pointer & 0xFFFF)];
            if ((pointer & 0x40000000) != 0) {
                Object[] obj = (Object[])type;
                type = obj;
                if ((pointer & 0x20000000) != 0) { type = obj[(pointer >> 16 & 0x1FFF)]; }
            }
        }
        return type;
    }
    /**
     * 获取模块所有引用到的模块列表
     */
    public void linkModules() {
        if (this.modules == null) {
            this.modules = new ScriptVm[1 + this.externalNames.length];
            this.modules[0] = this;
            for (int i = 0; i < externalNames.length; i++) {
                this.modules[(i + 1)] = ((ScriptVm)registry.get(this.externalNames[i]));
            }
        }
    }
    
    /**
     * 将句柄指向的值复制到新的句柄
     * @param value 源句柄
     */
    public int evaluate(int value) { 
        return cloneValue(value, false);
    }

    /**
     * Moves the object behind source into a lasting slot and returns a new handle to it, or 0 when
     * source resolves to null; the object itself is shared, not copied. A temporary handle has its
     * ring slot cleared, so the ring cannot later overwrite the value under the new handle. A
     * handle counts as temporary when it has neither the string bit nor the element bit and its
     * slot is below handleCapacity. With pin set, the slot is recorded in pinBitmap for reset.
     */
    public int cloneValue(int source, boolean pin) { 
        int destination = 0;
        Object value = resolveValue(source);
        if (value != null) {
            boolean temporary = ((source & 0xA0000000) == 0) && ((source & 0xFFFF) < handleCapacity);
            if (temporary) {
                handles[(source & 0xFFFF)] = null;
            }
            int slot = allocSlot();
            handles[slot] = value;
            if (pin) {
                int bitmapSize = (handles.length + 7) / 8;
                if (this.pinBitmap == null) {
                    this.pinBitmap = new byte[bitmapSize];
                } else if (this.pinBitmap.length < bitmapSize) {
                    byte[] grown = new byte[bitmapSize];
                    System.arraycopy(this.pinBitmap, 0, grown, 0, this.pinBitmap.length);
                    this.pinBitmap = grown;
                }
                int byteIndex = slot >> 3;
                int bitIndex = slot & 0x7;
                this.pinBitmap[byteIndex] = (byte)(this.pinBitmap[byteIndex] | 1 << bitIndex);
            }
            int ref = bumpRefCount(slot);
            // An element reference is retagged from the object it resolved to; any other source
            // keeps its own bit 30 and type bits 16 to 19.
            if ((source & 0xA0000000) == 536870912) {
                ref |= tagHandleType(value, slot);
            } else {
                ref |= slot | source & 0x400F0000;
            }
            destination = ref;
        }
        return destination;
    }
    
    /**
     * Advances the slot's 8-bit counter and returns it in bits 21 to 28 for the new handle; after
     * 256 allocations of one slot the value repeats.
     */
    protected static int bumpRefCount(int handle) { 
        handleRefs[handle] = ((byte)(handleRefs[handle] + 1));
        return (handleRefs[handle] & 0xFF) << 21;
    }
    
    /**
     * Clears the pin bit when the bitmap covers the slot, then frees the slot.
     */
    public void releaseSlot(int c) { 
        if (pinBitmap != null) {
            int byteIndex = c >> 3;
            int bitIndex = c & 0x7;
            if (byteIndex < pinBitmap.length) {
                pinBitmap[byteIndex] = (byte)(pinBitmap[byteIndex] & (1 << bitIndex ^ 0xFFFFFFFF));
            }
        }
        releaseHandle(c);
    }

    /**
     * Frees the slot only for a lasting handle that is still current. That means a slot at or
     * above handleCapacity and inside the table, no string or element bit, a link of 0 showing the
     * slot is allocated, and a counter equal to the slot's present one. A handle left over from an
     * earlier occupant of the slot therefore does nothing.
     */
    public void tryRelease(int handle) { 
        if ((handle & 0xFFFF) >= handleCapacity
                && (handle & 0x80000000) == 0
                && (handle & 0xFFFF) < handles.length
                && (handle & 0x20000000) != 536870912
                && handleNext[(handle & 0xFFFF)] <= 0
                && (handle >> 21 & 0xFF) == (handleRefs[(handle & 0xFFFF)] & 0xFF)) {
            releaseSlot(handle & 0xFFFF);
        }
    }
    
    public boolean isSuspended() {
        return this.suspended;
    }
    
    /**
     * Takes effect at the next instruction boundary of a run whose suspension checks are on;
     * runLoop then saves the state and returns.
     */
    public void suspend() {
        this.suspended = true;
    }

    /**
     * Marks a resume as pending for the next execute with value 3, and writes value into the last
     * snapshot word. For a non-empty stack, restoreState places that word at the stack top, so a
     * value pushed just before the suspension, such as an external call's result, is replaced.
     * Without a snapshot, only the flag is set.
     */
    public void resumeWith(int value) {
        this.pendingResume = true;
        if (this.savedState != null) {
            this.savedState[(this.savedState.length - 1)] = value;
        }
    }
 
}
