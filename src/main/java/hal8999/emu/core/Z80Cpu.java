/*
 * Emulates an 8-bit CPU. runCycle reads one opcode byte through activePort and applies it to
 * byte-sized register fields, then returns a duration. If an interrupt request was latched on the
 * previous call, runCycle services it instead by pushing pc and jumping to a restart address taken
 * from the controller's vector. Arithmetic flags come from tables that the static initializer
 * builds once, so each ALU instruction is one array lookup giving both the result and the flag
 * byte. Register pairs live in separate byte fields, are joined as low | high << 8 for addressing,
 * and every 16-bit value wraps with & 0xffff. getSlot is the debug-aware entry point that copies
 * register state into the Tracer8080 engine before each step, while disassemble and formatLine
 * hand memory to Tracer8080 for listings.
 */
package hal8999.emu.core;

import hal8999.util.Log;

public final class Z80Cpu extends AbstractChannel {
    // flags after AND; the same table as parityFlags
    private static final int[] andFlags;
    /**
     * Indexed by a byte value. Each entry holds the value's bit 7 as sign, whatever parityBit
     * contributes, and the bits 2 and 8 that every flag byte here carries; only value 0 also gets
     * the zero flag 64. AND, OR, XOR and the decimal adjust take their flags straight from this
     * table.
     */
    private static final int[] parityFlags;
    // entries hold result << 8 | flags, indexed by [carry][operand][accumulator]
    private static final int[][][] addFlags;
    /**
     * Same layout as addFlags, for accumulator minus operand minus the carry in slot 1. Entries
     * also carry bit 32, which addFlags entries never set; the decimal adjust reads it to tell a
     * subtraction from an addition.
     */
    private static final int[][][] subFlags;
    /**
     * Carry-in 0 slices of addFlags and subFlags, indexed [operand][accumulator]; they are shared
     * references into the big tables, not copies.
     */
    private static final int[][] addTable;
    private static final int[][] subTable;
    private static final int[] incTable;
    private static final int[] decTable;

    static {
        // One array serves both names, so the zero flag written through parityFlags below also
        // shows in andFlags.
        andFlags = parityFlags = new int[256];
        // Each table has 2 × 256 × 256 entries, so every add, subtract or compare at run time
        // costs one lookup with no flag arithmetic.
        addFlags = new int[2][256][256];
        subFlags = new int[2][256][256];

        int acc;
        int operand;
        int resultByte;
        int result;
        int carriedByte;
        for(acc = 0; acc < 256; ++acc) {
            // 128 keeps the value's sign bit, and 10 sets bits 2 and 8, which reset, POP and every
            // table entry also force on.
            parityFlags[acc] = acc & 128 | parityBit(acc) | 10;
        }

        parityFlags[0] |= 64;

        for(acc = 0; acc < 256; ++acc) {
            for(operand = 0; operand < 256; ++operand) {
                // Carry-in 0 case. The low bit of the entry is the carry out, result >>> 8, which
                // is 0 or 1 because the sum is at most 510. The half carry 16 is set when the
                // sum's low nibble is below the accumulator's. For example, acc 0x0F plus 1 gives
                // 0x10, and nibble 0 < 15, so 16 is set.
                result = operand + acc;
                resultByte = result & 255;
                addFlags[0][operand][acc] = result >>> 8 | resultByte << 8 | (resultByte == 0?64:0) | parityFlags[resultByte] & 4 | result & 128 | ((result & 15) < (acc & 15)?16:0) | 10;
                // Carry-in 1 case. The extra 1 can wrap the nibble round to exactly the
                // accumulator's nibble, so the test widens to <= 0. For example, acc 0x05 plus
                // 0x0F plus 1 is 0x15, and 5 - 5 = 0, so the half carry is set.
                ++result;
                carriedByte = result & 255;
                addFlags[1][operand][acc] = result >>> 8 | carriedByte << 8 | (carriedByte == 0?64:0) | parityFlags[carriedByte] & 4 | result & 128 | ((result & 15) - (acc & 15) <= 0?16:0) | 10;
                // On a borrow the int result is negative, and bit 8 of its two's complement form
                // gives the carry. For example, acc 1 minus 2 is -1, so (result & 256) >>> 8 is 1
                // and the byte is 255. The half borrow shows as a nibble larger than the
                // accumulator's: 0x10 - 1 = 0x0F gives 15 > 0. The constant 42 adds bit 32 to the
                // usual 10.
                result = acc - operand;
                resultByte = result & 255;
                subFlags[0][operand][acc] = resultByte << 8 | (result & 256) >>> 8 | (resultByte == 0?64:0) | parityFlags[resultByte] & 4 | result & 128 | ((result & 15) > (acc & 15)?16:0) | 42;
                // Borrow-in 1 case. As with addition, the half-borrow test widens to <= 0, because
                // the extra 1 can bring the nibble back to the accumulator's.
                --result;
                carriedByte = result & 255;
                subFlags[1][operand][acc] = carriedByte << 8 | (result & 256) >>> 8 | (carriedByte == 0?64:0) | parityFlags[carriedByte] & 4 | result & 128 | ((acc & 15) - (result & 15) <= 0?16:0) | 42;
            }
        }

        addTable = addFlags[0];
        subTable = subFlags[0];
        // This takes the row for operand 1, so incTable[v] encodes v + 1 and decTable[v] encodes v
        // - 1, each with flags. For example, incTable[255] has byte 0, the zero flag and carry bit
        // 1, and incByte drops that carry.
        incTable = addTable[1];
        decTable = subTable[1];
    }

    /**
     * Lists length bytes starting at from, under a column header. Each Tracer8080.disassemble call
     * appends one instruction and returns the offset after it, and the loop's update adds the line
     * break. The loop stops once that returned offset reaches from + length, and baseAddr is
     * passed through unchanged.
     */
    public static String disassemble(int[] memory, int from, int baseAddr, int length) {
        int end = from + length;
        StringBuffer buffer = new StringBuffer("addr : +0 +1 +2 +3 : - - - - - - - - - -;");
        buffer.append("\n");

        for(int offset = from; offset < end; buffer.append("\n")) {
            offset = Tracer8080.disassemble(buffer, memory, offset, baseAddr, true, 1);
        }

        return buffer.toString();
    }

    /**
     * The public constructor always passes id 0 and delegates to the private one.
     */
    public Z80Cpu(Controller controller, MemoryPort memory, MemoryBus bus) {
        this(0, controller, memory, bus);
    }

    private Z80Cpu(int id, Controller controller, MemoryPort memory, MemoryBus bus) {
        Log.info("CPU", "uCOM-80");
        this.controller = controller;
        this.memoryPort = memory;
        this.bus = bus;
        this.id = 0;
        // The engine gets this CPU plus the same memory port and bus; getSlot fills its registers
        // before each debug step.
        this.engine = new Tracer8080(this, memory, bus);
    }

    /**
     * Only pc and the interrupt and halt state are reset. sp, the accumulator and the other
     * register fields keep their values, and the flag byte just gains bits 2 and 8.
     */
    public final void reset() {
        this.pc = 0;
        this.loA |= 10;
        this.interruptEnable = 0;
        this.interruptAccepted = false;
        this.halted = false;
    }

    // Services a pending interrupt or executes one instruction; returns its duration
    public final int runCycle() {
        // A request latched on the previous call is served first. The halt ends, interrupts are
        // disabled again, pc is pushed, and execution continues at vector & 56, a multiple of 8
        // from 0 to 56; for example, vector 0xFF gives 56.
        if(this.interruptAccepted) {
            this.halted = false;
            this.activePort.beginBatch();
            int i = this.controller.takeVector();
            this.interruptEnable = 0;
            this.interruptAccepted = false;
            this.pushProgramCounter();
            this.pc = i & 56;
            return 704;
        }

        // The request is latched before the instruction runs, so it is served on the next call.
        // After opcode 251 sets interruptEnable to 8, one more instruction therefore runs before a
        // pending request is taken. Latching also happens while halted, which is the only way a
        // halt ends.
        this.interruptAccepted = this.interruptEnable == 8 && this.controller.hasRequest();
        // While halted, the byte at pc is fetched again without moving pc, and each call costs 256
        // like a no-op.
        if(this.halted) {
            this.activePort.fetch(this.pc);
            return 256;
        }

        // pc moves past the opcode before dispatch, so operand fetches and pushed return addresses
        // start at the following byte.
        int t = this.pc;
        this.pc = t + 1 & 0xffff;
        // Every returned duration is a multiple of 64: 256 = 4 × 64, 448 = 7 × 64, 704 = 11 × 64
        // and 1088 = 17 × 64.
        switch(this.activePort.fetch(t)) {
            case 0:
                return 256;
            case 1:
                // The immediate word is little-endian: the first byte goes into loB, the second
                // into hiB.
                this.loB = this.fetchByte();
                this.hiB = this.fetchByte();
                return 640;
            case 2:
                // The address is the pair with loB as the low byte and hiB as the high byte.
                this.activePort.write(this.loB | this.hiB << 8, this.hiA);
                return 448;
            case 3:
                // A 16-bit increment of the pair with no flag change. t >>> 8 is 1 only when loB
                // was 255; for example, loB 255 and hiB 0x12 become loB 0 and hiB 0x13.
                this.loB = 255 & (t = this.loB + 1);
                this.hiB = 255 & this.hiB + (t >>> 8);
                return 320;
            case 4:
                this.hiB = this.incByte(this.hiB);
                return 320;
            case 5:
                this.hiB = this.decByte(this.hiB);
                return 320;
            case 6:
                this.hiB = this.fetchByte();
                return 448;
            case 7:
                // Rotate left: bit 7 goes into bit 0 and into loA's carry bit 1, and no other flag
                // changes.
                t = this.hiA >>> 7;
                this.hiA = (this.hiA << 1 | t) & 255;
                this.loA = this.loA & 254 | t;
                return 256;
            // These bytes act as no-ops here. Only the opcode byte is consumed, and no flags or
            // registers change.
            case 8:
            case 16:
            case 24:
            case 32:
            case 40:
            case 48:
            case 56:
            case 64:
            case 73:
            case 82:
            case 91:
            case 100:
            case 109:
            case 127:
            case 203:
            case 221:
            case 237:
            case 253:
                return 256;
            case 9:
                // Adds the loB/hiB pair to the loD/H pair; only the carry bit changes and bit 32
                // is cleared.
                this.addHl(this.loB | this.hiB << 8);
                return 704;
            case 10:
                this.hiA = this.activePort.read(this.loB | this.hiB << 8);
                return 448;
            case 11:
                // A 16-bit decrement. When loB was 0, t is -1 and t >>> 8 is 0xFFFFFF, which
                // equals -1 modulo 256, so hiB drops by one. For example, loB 0 and hiB 0x13
                // become 255 and 0x12.
                this.loB = 255 & (t = this.loB - 1);
                this.hiB = 255 & this.hiB + (t >>> 8);
                return 320;
            case 12:
                this.loB = this.incByte(this.loB);
                return 320;
            case 13:
                this.loB = this.decByte(this.loB);
                return 320;
            case 14:
                this.loB = this.fetchByte();
                return 448;
            case 15:
                // Rotate right: bit 0 goes to bit 7 and into the carry.
                t = this.hiA & 1;
                this.hiA = t << 7 | this.hiA >>> 1;
                this.loA = this.loA & 254 | t;
                return 256;
            case 17:
                this.loC = this.fetchByte();
                this.D = this.fetchByte();
                return 640;
            case 18:
                // The same store as opcode 2, with the address taken from the loC/D pair.
                this.activePort.write(this.loC | this.D << 8, this.hiA);
                return 448;
            case 19:
                this.loC = 255 & (t = this.loC + 1);
                this.D = 255 & this.D + (t >>> 8);
                return 320;
            case 20:
                this.D = this.incByte(this.D);
                return 320;
            case 21:
                this.D = this.decByte(this.D);
                return 320;
            case 22:
                this.D = this.fetchByte();
                return 448;
            case 23:
                // Rotate left through the carry: the old carry enters bit 0, and the old bit 7
                // becomes the carry.
                t = this.hiA >>> 7;
                this.hiA = (this.hiA << 1 | this.loA & 1) & 255;
                this.loA = this.loA & 254 | t;
                return 256;
            case 25:
                this.addHl(this.loC | this.D << 8);
                return 704;
            case 26:
                this.hiA = this.activePort.read(this.loC | this.D << 8);
                return 448;
            case 27:
                this.loC = 255 & (t = this.loC - 1);
                this.D = 255 & this.D + (t >>> 8);
                return 320;
            case 28:
                this.loC = this.incByte(this.loC);
                return 320;
            case 29:
                this.loC = this.decByte(this.loC);
                return 320;
            case 30:
                this.loC = this.fetchByte();
                return 448;
            case 31:
                // Rotate right through the carry: the old carry enters bit 7, and the old bit 0
                // becomes the carry.
                t = this.hiA & 1;
                this.hiA = (this.loA & 1) << 7 | this.hiA >>> 1;
                this.loA = this.loA & 254 | t;
                return 256;
            case 33:
                this.loD = this.fetchByte();
                this.H = this.fetchByte();
                return 640;
            case 34:
                // Stores loD at the fetched address and H at the next one, with the second address
                // wrapping from 0xffff to 0.
                t = this.fetchWord();
                this.activePort.write(t, this.loD);
                this.activePort.write(t + 1 & 0xffff, this.H);
                return 1024;
            case 35:
                this.loD = 255 & (t = this.loD + 1);
                this.H = 255 & this.H + (t >>> 8);
                return 320;
            case 36:
                this.H = this.incByte(this.H);
                return 320;
            case 37:
                this.H = this.decByte(this.H);
                return 320;
            case 38:
                this.H = this.fetchByte();
                return 448;
            case 39:
                // decimal adjust of the accumulator
                t = this.loA & 59;
                // t keeps the old flag bits 1, 2, 8, 16 and 32 (mask 59), while sign, zero and
                // parity are rebuilt at the end. Bit 32 picks the branch. For example, after an
                // addition with hiA 0x9A, nibble 10 > 9 adds 6 to give 160; 160 > 159 sets carry
                // and (160 + 96) & 255 gives 0, so the zero flag is set.
                if((this.loA & 32) == 0) {
                    if((this.hiA & 15) > 9 || (this.loA & 16) == 16) {
                        this.hiA += 6;
                    }

                    // After the +6, hiA can briefly exceed 255. Any such value is above 159, so
                    // the & 255 here brings it back into byte range.
                    if(this.hiA > 159 || (this.loA & 1) == 1) {
                        t |= 1;
                        this.hiA = this.hiA + 96 & 255;
                    }
                } else {
                    // After a subtraction, each nibble is corrected separately and wraps within
                    // its own 4 bits. The carry kept in t is left as it was.
                    int h = this.hiA & 15;
                    int c = this.hiA & 240;
                    if((this.loA & 16) == 16) {
                        h = h - 6 & 15;
                    }

                    if((this.loA & 1) == 1) {
                        c = c - 96 & 240;
                    }

                    this.hiA = c | h;
                }

                // Sign, zero and parity come from the adjusted value; the half-carry bit stays as
                // carried in t.
                this.loA = t | parityFlags[this.hiA];
                return 256;
            case 41:
                this.addHl(this.loD | this.H << 8);
                return 704;
            case 42:
                t = this.fetchWord();
                this.loD = this.activePort.read(t);
                this.H = this.activePort.read(t + 1 & 0xffff);
                return 1024;
            case 43:
                this.loD = 255 & (t = this.loD - 1);
                this.H = 255 & this.H + (t >>> 8);
                return 320;
            case 44:
                this.loD = this.incByte(this.loD);
                return 320;
            case 45:
                this.loD = this.decByte(this.loD);
                return 320;
            case 46:
                this.loD = this.fetchByte();
                return 448;
            case 47:
                // Complements the accumulator without touching any flag.
                this.hiA ^= 255;
                return 256;
            case 49:
                this.sp = this.fetchWord();
                return 640;
            case 50:
                // A direct store: fetchWord supplies the address and moves pc past it.
                this.activePort.write(this.fetchWord(), this.hiA);
                return 832;
            case 51:
                // Stack pointer steps wrap at 16 bits and change no flags.
                this.sp = 65535 & this.sp + 1;
                return 320;
            case 52:
                // A read-modify-write of the byte at the loD/H address; incByte sets flags from
                // the byte that was read.
                t = this.loD | this.H << 8;
                this.activePort.write(t, this.incByte(this.activePort.read(t)));
                return 640;
            case 53:
                t = this.loD | this.H << 8;
                this.activePort.write(t, this.decByte(this.activePort.read(t)));
                return 640;
            case 54:
                this.activePort.write(this.loD | this.H << 8, this.fetchByte());
                return 640;
            case 55:
                // Sets the carry bit; opcode 63 below toggles it instead.
                this.loA |= 1;
                return 256;
            case 57:
                this.addHl(this.sp);
                return 704;
            case 58:
                this.hiA = this.activePort.read(this.fetchWord());
                return 832;
            case 59:
                this.sp = 65535 & this.sp - 1;
                return 320;
            case 60:
                this.hiA = this.incByte(this.hiA);
                return 320;
            case 61:
                this.hiA = this.decByte(this.hiA);
                return 320;
            case 62:
                this.hiA = this.fetchByte();
                return 448;
            case 63:
                this.loA ^= 1;
                return 256;
            // The register moves run from here through opcode 127 and change no flags. Opcodes 70,
            // 78, 86, 94, 102, 110 and 126 read memory at the loD/H address, and 112–119 apart
            // from 118 write to it.
            case 65:
                this.hiB = this.loB;
                return 256;
            case 66:
                this.hiB = this.D;
                return 256;
            case 67:
                this.hiB = this.loC;
                return 256;
            case 68:
                this.hiB = this.H;
                return 256;
            case 69:
                this.hiB = this.loD;
                return 256;
            case 70:
                this.hiB = this.activePort.read(this.loD | this.H << 8);
                return 448;
            case 71:
                this.hiB = this.hiA;
                return 256;
            case 72:
                this.loB = this.hiB;
                return 256;
            case 74:
                this.loB = this.D;
                return 256;
            case 75:
                this.loB = this.loC;
                return 256;
            case 76:
                this.loB = this.H;
                return 256;
            case 77:
                this.loB = this.loD;
                return 256;
            case 78:
                this.loB = this.activePort.read(this.loD | this.H << 8);
                return 448;
            case 79:
                this.loB = this.hiA;
                return 256;
            case 80:
                this.D = this.hiB;
                return 256;
            case 81:
                this.D = this.loB;
                return 256;
            case 83:
                this.D = this.loC;
                return 256;
            case 84:
                this.D = this.H;
                return 256;
            case 85:
                this.D = this.loD;
                return 256;
            case 86:
                this.D = this.activePort.read(this.loD | this.H << 8);
                return 448;
            case 87:
                this.D = this.hiA;
                return 256;
            case 88:
                this.loC = this.hiB;
                return 256;
            case 89:
                this.loC = this.loB;
                return 256;
            case 90:
                this.loC = this.D;
                return 256;
            case 92:
                this.loC = this.H;
                return 256;
            case 93:
                this.loC = this.loD;
                return 256;
            case 94:
                this.loC = this.activePort.read(this.loD | this.H << 8);
                return 448;
            case 95:
                this.loC = this.hiA;
                return 256;
            case 96:
                this.H = this.hiB;
                return 256;
            case 97:
                this.H = this.loB;
                return 256;
            case 98:
                this.H = this.D;
                return 256;
            case 99:
                this.H = this.loC;
                return 256;
            case 101:
                this.H = this.loD;
                return 256;
            case 102:
                this.H = this.activePort.read(this.loD | this.H << 8);
                return 448;
            case 103:
                this.H = this.hiA;
                return 256;
            case 104:
                this.loD = this.hiB;
                return 256;
            case 105:
                this.loD = this.loB;
                return 256;
            case 106:
                this.loD = this.D;
                return 256;
            case 107:
                this.loD = this.loC;
                return 256;
            case 108:
                this.loD = this.H;
                return 256;
            case 110:
                this.loD = this.activePort.read(this.loD | this.H << 8);
                return 448;
            case 111:
                this.loD = this.hiA;
                return 256;
            case 112:
                this.activePort.write(this.loD | this.H << 8, this.hiB);
                return 448;
            case 113:
                this.activePort.write(this.loD | this.H << 8, this.loB);
                return 448;
            case 114:
                this.activePort.write(this.loD | this.H << 8, this.D);
                return 448;
            case 115:
                this.activePort.write(this.loD | this.H << 8, this.loC);
                return 448;
            case 116:
                this.activePort.write(this.loD | this.H << 8, this.H);
                return 448;
            case 117:
                this.activePort.write(this.loD | this.H << 8, this.loD);
                return 448;
            // pc already points past this opcode, so after an interrupt the pushed return address
            // resumes at the next instruction.
            case 118:
                // halt until the next interrupt
                this.halted = true;
                return 448;
            case 119:
                this.activePort.write(this.loD | this.H << 8, this.hiA);
                return 448;
            case 120:
                this.hiA = this.hiB;
                return 256;
            case 121:
                this.hiA = this.loB;
                return 256;
            case 122:
                this.hiA = this.D;
                return 256;
            case 123:
                this.hiA = this.loC;
                return 256;
            case 124:
                this.hiA = this.H;
                return 256;
            case 125:
                this.hiA = this.loD;
                return 256;
            case 126:
                this.hiA = this.activePort.read(this.loD | this.H << 8);
                return 448;
            case 128:
                // addA and subA use carry-in 0, while adcA and sbcA use the current carry bit.
                // Each replaces the whole flag byte from its table.
                this.addA(this.hiB);
                return 256;
            case 129:
                this.addA(this.loB);
                return 256;
            case 130:
                this.addA(this.D);
                return 256;
            case 131:
                this.addA(this.loC);
                return 256;
            case 132:
                this.addA(this.H);
                return 256;
            case 133:
                this.addA(this.loD);
                return 256;
            case 134:
                this.addA(this.activePort.read(this.loD | this.H << 8));
                return 448;
            case 135:
                this.addA(this.hiA);
                return 256;
            case 136:
                this.adcA(this.hiB);
                return 256;
            case 137:
                this.adcA(this.loB);
                return 256;
            case 138:
                this.adcA(this.D);
                return 256;
            case 139:
                this.adcA(this.loC);
                return 256;
            case 140:
                this.adcA(this.H);
                return 256;
            case 141:
                this.adcA(this.loD);
                return 256;
            case 142:
                this.adcA(this.activePort.read(this.loD | this.H << 8));
                return 448;
            case 143:
                this.adcA(this.hiA);
                return 256;
            case 144:
                this.subA(this.hiB);
                return 256;
            case 145:
                this.subA(this.loB);
                return 256;
            case 146:
                this.subA(this.D);
                return 256;
            case 147:
                this.subA(this.loC);
                return 256;
            case 148:
                this.subA(this.H);
                return 256;
            case 149:
                this.subA(this.loD);
                return 256;
            case 150:
                this.subA(this.activePort.read(this.loD | this.H << 8));
                return 448;
            case 151:
                this.subA(this.hiA);
                return 256;
            case 152:
                this.sbcA(this.hiB);
                return 256;
            case 153:
                this.sbcA(this.loB);
                return 256;
            case 154:
                this.sbcA(this.D);
                return 256;
            case 155:
                this.sbcA(this.loC);
                return 256;
            case 156:
                this.sbcA(this.H);
                return 256;
            case 157:
                this.sbcA(this.loD);
                return 256;
            case 158:
                this.sbcA(this.activePort.read(this.loD | this.H << 8));
                return 448;
            case 159:
                this.sbcA(this.hiA);
                return 256;
            case 160:
                // The AND result is stored in hiA first and that value is passed in; andA only
                // rebuilds the flags.
                this.andA(this.hiA &= this.hiB);
                return 256;
            case 161:
                this.andA(this.hiA &= this.loB);
                return 256;
            case 162:
                this.andA(this.hiA &= this.D);
                return 256;
            case 163:
                this.andA(this.hiA &= this.loC);
                return 256;
            case 164:
                this.andA(this.hiA &= this.H);
                return 256;
            case 165:
                this.andA(this.hiA &= this.loD);
                return 256;
            case 166:
                this.andA(this.hiA &= this.activePort.read(this.loD | this.H << 8));
                return 448;
            case 167:
                // ANDing hiA with itself leaves it unchanged, so only the flags are recomputed.
                this.andA(this.hiA);
                return 256;
            case 168:
                this.orXorA(this.hiA ^= this.hiB);
                return 256;
            case 169:
                this.orXorA(this.hiA ^= this.loB);
                return 256;
            case 170:
                this.orXorA(this.hiA ^= this.D);
                return 256;
            case 171:
                this.orXorA(this.hiA ^= this.loC);
                return 256;
            case 172:
                this.orXorA(this.hiA ^= this.H);
                return 256;
            case 173:
                this.orXorA(this.hiA ^= this.loD);
                return 256;
            case 174:
                this.orXorA(this.hiA ^= this.activePort.read(this.loD | this.H << 8));
                return 448;
            case 175:
                // XOR with itself always gives 0, so the flags come from parityFlags[0], which
                // includes the zero flag.
                this.orXorA(this.hiA ^= this.hiA);
                return 256;
            case 176:
                this.orXorA(this.hiA |= this.hiB);
                return 256;
            case 177:
                this.orXorA(this.hiA |= this.loB);
                return 256;
            case 178:
                this.orXorA(this.hiA |= this.D);
                return 256;
            case 179:
                this.orXorA(this.hiA |= this.loC);
                return 256;
            case 180:
                this.orXorA(this.hiA |= this.H);
                return 256;
            case 181:
                this.orXorA(this.hiA |= this.loD);
                return 256;
            case 182:
                this.orXorA(this.hiA |= this.activePort.read(this.loD | this.H << 8));
                return 448;
            case 183:
                this.orXorA(this.hiA |= this.hiA);
                return 256;
            case 184:
                // compareA takes the subtraction flags without storing the difference.
                this.compareA(this.hiB);
                return 256;
            case 185:
                this.compareA(this.loB);
                return 256;
            case 186:
                this.compareA(this.D);
                return 256;
            case 187:
                this.compareA(this.loC);
                return 256;
            case 188:
                this.compareA(this.H);
                return 256;
            case 189:
                this.compareA(this.loD);
                return 256;
            case 190:
                this.compareA(this.activePort.read(this.loD | this.H << 8));
                return 448;
            case 191:
                this.compareA(this.hiA);
                return 256;
            case 192:
                // Conditional returns test one flag bit: 64 zero, 1 carry, 4 parity, 128 sign. A
                // return not taken costs 320 and a taken one 704.
                if((this.loA & 64) == 64) {
                    return 320;
                }

                this.pc = this.popWord();
                return 704;
            case 193:
                this.loB = this.popByte();
                this.hiB = this.popByte();
                return 640;
            case 194:
                // The target word is fetched whether or not the jump is taken, so pc always ends
                // past the operand. Both outcomes cost 640.
                t = this.fetchWord();
                if((this.loA & 64) == 0) {
                    this.pc = t;
                }

                return 640;
            case 195:
                // Reads the target directly at pc; pc needs no advance because it is overwritten.
                this.pc = this.activePort.read(this.pc) | this.activePort.read(this.pc + 1 & 0xffff) << 8;
                return 640;
            case 196:
                // In a conditional call the operand is always consumed. Not taken costs 704; taken
                // pushes the address after the operand and costs 1088.
                t = this.fetchWord();
                if((this.loA & 64) == 64) {
                    return 704;
                }

                this.pushProgramCounter();
                this.pc = t;
                return 1088;
            case 197:
                // pushWord writes its second argument at sp - 1 and its first at sp - 2. hiB
                // therefore sits above loB, and the pop in opcode 193 reads loB first.
                this.pushWord(this.loB, this.hiB);
                return 704;
            case 198:
                this.addA(this.fetchByte());
                return 448;
            case 199:
                // A restart pushes pc and jumps to a fixed multiple of 8, here 0; opcodes 207 to
                // 255 use 8 through 56.
                this.pushProgramCounter();
                this.pc = 0;
                return 704;
            case 200:
                if((this.loA & 64) == 0) {
                    return 320;
                }

                this.pc = this.popWord();
                return 704;
            case 201:
                this.pc = this.popWord();
                return 704;
            case 202:
                t = this.fetchWord();
                if((this.loA & 64) == 64) {
                    this.pc = t;
                }

                return 640;
            case 204:
                t = this.fetchWord();
                if((this.loA & 64) == 0) {
                    return 704;
                }

                this.pushProgramCounter();
                this.pc = t;
                return 1088;
            case 205:
                t = this.fetchWord();
                this.pushProgramCounter();
                this.pc = t;
                return 1088;
            case 206:
                this.adcA(this.fetchByte());
                return 448;
            case 207:
                this.pushProgramCounter();
                this.pc = 8;
                return 704;
            case 208:
                if((this.loA & 1) == 1) {
                    return 320;
                }

                this.pc = this.popWord();
                return 704;
            case 209:
                this.loC = this.popByte();
                this.D = this.popByte();
                return 640;
            case 210:
                t = this.fetchWord();
                if((this.loA & 1) == 0) {
                    this.pc = t;
                }

                return 640;
            case 211:
                // The port number is the fetched byte, and this I/O goes through activeBus rather
                // than activePort.
                this.activeBus.write(this.fetchByte(), this.hiA);
                return 640;
            case 212:
                t = this.fetchWord();
                if((this.loA & 1) == 1) {
                    return 704;
                }

                this.pushProgramCounter();
                this.pc = t;
                return 1088;
            case 213:
                this.pushWord(this.loC, this.D);
                return 704;
            case 214:
                this.subA(this.fetchByte());
                return 448;
            case 215:
                this.pushProgramCounter();
                this.pc = 16;
                return 704;
            case 216:
                if((this.loA & 1) == 0) {
                    return 320;
                }

                this.pc = this.popWord();
                return 704;
            case 218:
                t = this.fetchWord();
                if((this.loA & 1) == 1) {
                    this.pc = t;
                }

                return 640;
            case 219:
                this.hiA = this.activeBus.read(this.fetchByte());
                return 640;
            case 220:
                t = this.fetchWord();
                if((this.loA & 1) == 0) {
                    return 704;
                }

                this.pushProgramCounter();
                this.pc = t;
                return 1088;
            case 222:
                this.sbcA(this.fetchByte());
                return 448;
            case 223:
                this.pushProgramCounter();
                this.pc = 24;
                return 704;
            case 224:
                if((this.loA & 4) == 4) {
                    return 320;
                }

                this.pc = this.popWord();
                return 704;
            case 225:
                this.loD = this.popByte();
                this.H = this.popByte();
                return 640;
            case 226:
                t = this.fetchWord();
                if((this.loA & 4) == 0) {
                    this.pc = t;
                }

                return 640;
            case 227:
                // Swaps the loD/H pair with the bytes at sp and sp + 1, wrapping at 0xffff; sp
                // itself is unchanged.
                t = this.sp + 1 & 0xffff;
                int value = this.activePort.read(this.sp);
                this.activePort.write(this.sp, this.loD);
                this.loD = value;
                value = this.activePort.read(t);
                this.activePort.write(t, this.H);
                this.H = value;
                return 1088;
            case 228:
                t = this.fetchWord();
                if((this.loA & 4) == 4) {
                    return 704;
                }

                this.pushProgramCounter();
                this.pc = t;
                return 1088;
            case 229:
                this.pushWord(this.loD, this.H);
                return 704;
            case 230:
                this.andA(this.hiA &= this.fetchByte());
                return 448;
            case 231:
                this.pushProgramCounter();
                this.pc = 32;
                return 704;
            case 232:
                if((this.loA & 4) == 0) {
                    return 320;
                }

                this.pc = this.popWord();
                return 704;
            case 233:
                // Takes pc from the loD/H pair, with no stack use.
                this.pc = this.loD | this.H << 8;
                return 320;
            case 234:
                t = this.fetchWord();
                if((this.loA & 4) == 4) {
                    this.pc = t;
                }

                return 640;
            case 235:
                // Exchanges the loC/D pair with the loD/H pair byte by byte, with no flag change.
                t = this.D;
                this.D = this.H;
                this.H = t;
                t = this.loC;
                this.loC = this.loD;
                this.loD = t;
                return 256;
            case 236:
                t = this.fetchWord();
                if((this.loA & 4) == 0) {
                    return 704;
                }

                this.pushProgramCounter();
                this.pc = t;
                return 1088;
            case 238:
                this.orXorA(this.hiA ^= this.fetchByte());
                return 448;
            case 239:
                this.pushProgramCounter();
                this.pc = 40;
                return 704;
            case 240:
                if((this.loA & 128) == 128) {
                    return 320;
                }

                this.pc = this.popWord();
                return 704;
            case 241:
                // The popped flag byte gets bits 2 and 8 forced on, as in every other place that
                // sets flags.
                this.loA = this.popByte() | 10;
                this.hiA = this.popByte();
                return 640;
            case 242:
                t = this.fetchWord();
                if((this.loA & 128) == 0) {
                    this.pc = t;
                }

                return 640;
            case 243:
                // This also drops a request latched at the start of this call, so nothing is
                // served on the next one.
                this.interruptEnable = 0;
                this.interruptAccepted = false;
                return 256;
            case 244:
                t = this.fetchWord();
                if((this.loA & 128) == 128) {
                    return 704;
                }

                this.pushProgramCounter();
                this.pc = t;
                return 1088;
            case 245:
                // The flags go below the accumulator on the stack, matching the order that opcode
                // 241 pops them.
                this.pushWord(this.loA, this.hiA);
                return 704;
            case 246:
                this.orXorA(this.hiA |= this.fetchByte());
                return 448;
            case 247:
                this.pushProgramCounter();
                this.pc = 48;
                return 704;
            case 248:
                if((this.loA & 128) == 0) {
                    return 320;
                }

                this.pc = this.popWord();
                return 704;
            case 249:
                // Copies the loD/H pair into sp.
                this.sp = this.loD | this.H << 8;
                return 256;
            case 250:
                t = this.fetchWord();
                if((this.loA & 128) == 128) {
                    this.pc = t;
                }

                return 640;
            case 251:
                // This only sets the enable value; the latch step at the start of the next call is
                // the first to see it.
                this.interruptEnable = 8;
                return 256;
            case 252:
                t = this.fetchWord();
                if((this.loA & 128) == 0) {
                    return 704;
                }

                this.pushProgramCounter();
                this.pc = t;
                return 1088;
            case 254:
                this.compareA(this.fetchByte());
                return 448;
            case 255:
                this.pushProgramCounter();
                this.pc = 56;
                return 704;
            // Any byte value not listed, such as 217, runs as a no-op.
            default:
                return 256;
        }
    }

    /**
     * Reads the byte at pc and advances pc with 16-bit wrap, so a fetch at 0xffff continues at 0.
     */
    private int fetchByte() {
        int i = this.pc;
        this.pc = i + 1 & 0xffff;
        return this.activePort.read(i);
    }

    /**
     * Little-endian: the low byte is at pc and the high byte at pc + 1 (wrapping), and pc advances
     * by 2.
     */
    private int fetchWord() {
        int i = this.pc;
        this.pc = i + 2 & 0xffff;
        return this.activePort.read(i) | this.activePort.read(i + 1 & 0xffff) << 8;
    }

    /**
     * Pops read upward from sp, low byte first, while the pushes below write downward. A push
     * followed by a pop therefore restores the same pair.
     */
    private int popByte() {
        int i = this.sp;
        this.sp = i + 1 & 0xffff;
        return this.activePort.read(i);
    }

    private int popWord() {
        int i = this.sp;
        this.sp = i + 2 & 0xffff;
        return this.activePort.read(i) | this.activePort.read(i + 1 & 0xffff) << 8;
    }

    /**
     * Writes hi at sp - 1 and lo at sp - 2, leaving sp on lo. For example, with sp 0x0000 the
     * bytes land at 0xFFFF and 0xFFFE, and sp becomes 0xFFFE.
     */
    private void pushWord(int lo, int hi) {
        this.activePort.write(this.sp - 1 & 0xffff, hi);
        this.activePort.write(this.sp = this.sp - 2 & 0xffff, lo);
    }

    /**
     * Pushes pc's high byte above its low byte so that popWord returns it. Callers push only after
     * the opcode and its operands have advanced pc.
     */
    private void pushProgramCounter() {
        this.activePort.write(this.sp - 1 & 0xffff, this.pc >>> 8);
        this.activePort.write(this.sp = this.sp - 2 & 0xffff, this.pc & 255);
    }

    /**
     * Result and flags come from incTable. The old loA bits with values 1 and 16 survive (mask
     * 17), so carry is unchanged, and bits 238 come from the entry. For example, 0x7F becomes 0x80
     * with the sign set.
     */
    private int incByte(int i) {
        int j = incTable[i];
        this.loA = this.loA & 17 | j & 238;
        return j >>> 8;
    }

    private int decByte(int i) {
        int j = decTable[i];
        this.loA = this.loA & 17 | j & 238;
        return j >>> 8;
    }

    /**
     * The lookup [operand][accumulator] gives the result in bits 8–15 and the complete flag byte
     * below it. For example, hiA 0xFF plus 1 gives byte 0, carry 1 and the zero flag 64.
     */
    private void addA(int value) {
        int flags = addTable[value][this.hiA];
        this.loA = flags & 255;
        this.hiA = flags >>> 8;
    }

    /**
     * The current carry bit (loA & 1) picks the carry-in slice of the table.
     */
    private void adcA(int i) {
        int j = addFlags[this.loA & 1][i][this.hiA];
        this.loA = j & 255;
        this.hiA = j >>> 8;
    }

    private void subA(int i) {
        int j = subTable[i][this.hiA];
        this.loA = j & 255;
        this.hiA = j >>> 8;
    }

    private void sbcA(int i) {
        int j = subFlags[this.loA & 1][i][this.hiA];
        this.loA = j & 255;
        this.hiA = j >>> 8;
    }

    /**
     * Only the flags are replaced; the accumulator keeps its value.
     */
    private void compareA(int i) {
        this.loA = subTable[i][this.hiA] & 255;
    }

    /**
     * The sum can reach 0x1FFFE, so i >>> 16 is the carry out. Mask 222 clears the old carry bit
     * and bit 32 and keeps the other flags. The 16-bit result is then split back into the two byte
     * fields.
     */
    private void addHl(int value) {
        int i = (this.loD | this.H << 8) + value;
        this.loA = this.loA & 222 | i >>> 16;
        this.loD = i & 255;
        this.H = i >>> 8 & 255;
        this.activePort.endBatch();
    }

    /**
     * Bits 16 and 32 of the old flags survive; every other bit, carry included, comes from the
     * table entry for the result.
     */
    private void andA(int value) {
        this.loA = this.loA & 48 | andFlags[value];
    }

    private void orXorA(int value) {
        this.loA = this.loA & 48 | parityFlags[value];
    }

    public final int getType() {
        return 1;
    }

    /**
     * Maps a name by its prefix: IM:0 to 0, M1 to 2, MR to 3, MW to 4, PC to 5, IN to 6 and OT to
     * 7, and anything else to -1. Index 1 is never returned, and when from is -1 only the IM:0
     * prefix gives a result.
     */
    public final int findIndex(String name, int from) {
        int idx;
        if(name.startsWith("IM:0")) {
            idx = 0;
        } else if(name.startsWith("M1")) {
            idx = 2;
        } else if(name.startsWith("MR")) {
            idx = 3;
        } else if(name.startsWith("MW")) {
            idx = 4;
        } else if(name.startsWith("PC")) {
            idx = 5;
        } else if(name.startsWith("IN")) {
            idx = 6;
        } else {
            if(!name.startsWith("OT")) {
                return -1;
            }

            idx = 7;
        }

        if(from == -1 && idx != 0) {
            return -1;
        } else {
            return idx;
        }
    }

    /**
     * In debug mode the state before the instruction is copied into engine.regs slots 0 to 9 in
     * the order shown. The interrupt state goes along with the pending vector, or -1 when none is
     * latched. The step itself always runs through runCycle.
     */
    public final int getSlot() {
        if(this.usingDebug) {
            this.engine.setInterrupt(this.interruptEnable == 8, this.interruptAccepted?this.controller.peekVector():-1);
            this.engine.regs[0] = this.pc;
            this.engine.regs[1] = this.sp;
            this.engine.regs[2] = this.hiA;
            this.engine.regs[3] = this.loA;
            this.engine.regs[4] = this.hiB;
            this.engine.regs[5] = this.loB;
            this.engine.regs[6] = this.D;
            this.engine.regs[7] = this.loC;
            this.engine.regs[8] = this.H;
            this.engine.regs[9] = this.loD;
        }

        return this.runCycle();
    }

    /**
     * For index 10 the value gets bits 2 and 8 set before the superclass handles it; these are the
     * same bits forced into loA by reset, POP and every table entry.
     */
    public final int getOffset(int idx, int i) {
        if(idx == 10) {
            i |= 10;
        }

        return super.getOffset(idx, i);
    }

    /**
     * Appends one instruction at offset to buffer and returns Tracer8080.disassemble's result,
     * which the listing loop above uses as the next offset.
     */
    public final int formatLine(StringBuffer buffer, int[] memory, int offset, int baseAddr, boolean flag) {
        return Tracer8080.disassemble(buffer, memory, offset, baseAddr, false, 1);
    }

}
