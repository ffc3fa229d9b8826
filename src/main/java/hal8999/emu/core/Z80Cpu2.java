/*
 * Runs an 8-bit processor one instruction per runCycle call. The accumulator is in hiA, the flag
 * byte in loA, and the pairs hiB/loB, D/loC and H/loD form 16-bit addresses as lo | (hi << 8).
 * Memory goes through activePort and ports through activeBus. Arithmetic flags come from lookup
 * tables built once in the static initializer; each entry packs the 8-bit result above its flag
 * byte. Each call first services an interrupt accepted on the previous call, then idles if halted,
 * otherwise fetches and runs an opcode and returns a cost count. getSlot can copy the registers
 * into a Tracer8080 engine first, and the disassembly helpers hand their formatting to Tracer8080.
 */
package hal8999.emu.core;

import hal8999.util.Log;

public final class Z80Cpu2 extends AbstractChannel {
    /**
     * Flag byte for each 8-bit value: bit 7 copied from the value, bit 1 always set, bit 6 only
     * for value 0, plus whatever parityBit adds; later code takes bit 2 from it.
     */
    private static final int[] szFlags;
    /**
     * Indexed [carry][operand][accumulator]; each entry holds the 8-bit sum in bits 8-15 and the
     * resulting flag byte in bits 0-7, so a single lookup gives both.
     */
    private static final int[][][] adcTable;
    /**
     * Same [borrow][operand][accumulator] layout and packing as adcTable, for subtraction.
     */
    private static final int[][][] sbcTable;

    /**
     * Plain add and subtract share storage with the carry-0 and borrow-0 halves, so filling the
     * three-level tables fills these as well.
     */
    private static final int[][] addTable;
    private static final int[][] subTable;

    /**
     * Rows for operand 1 of the plain tables, so incTable[v] is v + 1 and decTable[v] is v - 1,
     * each with its flags.
     */
    private static final int[] incTable;
    private static final int[] decTable;


    static {
        int i;

        szFlags = new int[256];

        adcTable = new int[2][256][256];
        sbcTable = new int[2][256][256];

        // These are aliases, not copies: addTable[op][acc] and adcTable[0][op][acc] are the same
        // int.
        addTable = adcTable[0];
        subTable = sbcTable[0];

        // For example, incTable[0xFF] is addTable[1][0xFF], the entry for 0xFF + 1, which holds
        // result 0 with bit 6 set and carry bit 0 set.
        incTable = addTable[1];
        decTable = subTable[1];

        for(i=0; i<256; ++i) {
            // Bit 1 is set for every value, matching the bit that reset and the flag-byte pop
            // force on.
            szFlags[i] = (i & 0x80) | parityBit(i) | 2;
        }

        // Only the entry for 0 gets bit 6; the tables below also set bit 6 themselves whenever the
        // masked result is 0.
        szFlags[0] |= 64;

        for(int acc=0; acc<256; ++acc) {
            for(int operand=0; operand<256; ++operand) {
                // The sum can reach 510 here and 511 after the increment below, so i >>> 8 is 0 or
                // 1 and fills the carry bit directly.
                i = acc + operand;

                // Bit 4 is set when the low nibble of the sum is below that of acc, meaning the
                // low nibble wrapped: acc 0x0F plus operand 0x01 gives 0x10, and 0 < 15 sets bit
                // 4.
                adcTable[0][operand][acc] = ((i & 0xFF) << 8) | (i >>> 8) | ((i & 0xFF) == 0 ? 64 : 0) | (szFlags[i & 0xFF] & 4) | (i & 128) | ((i & 0x0F) < (acc & 0x0F) ? 16 : 0) | 2;
                // i is incremented in place for the carry-in case, and the nibble test becomes <=
                // 0: acc 0x05, operand 0x0F and carry 1 give 0x15, and 5 - 5 = 0 sets bit 4.
                adcTable[1][operand][acc] = ((++i & 0xFF) << 8) | (i >>> 8) | ((i & 0xFF) == 0 ? 64 : 0) | (szFlags[i & 0xFF] & 4) | (i & 128) | ((i & 0x0F) - (acc & 0x0F) <= 0 ? 16 : 0) | 2;

                // The difference can be negative; in two's complement its bit 8 is then set, and
                // that bit becomes the carry bit below.
                i = acc - operand;

                // Example: acc 0, operand 1 gives i = -1, so the result is 0xFF and the carry bit
                // is 1. Bit 4 is set only when the low nibble of the result is not above that of
                // acc, so here it stays clear because 0xF > 0.
                sbcTable[0][operand][acc] = ((i & 0xFF) << 8) | ((i & 0x100) >>> 8) | ((i & 0xFF) == 0 ? 64 : 0) | (szFlags[i & 0xFF] & 4) | (i & 128) | ((i & 0x0F) > (acc & 0x0F) ? 0 : 16) | 2;
                // Borrow-in is applied with --i before any field is taken, so every field
                // describes acc - operand - 1.
                sbcTable[1][operand][acc] = ((--i & 0xFF) << 8) | ((i & 0x100) >>> 8) | ((i & 0xFF) == 0 ? 64 : 0) | (szFlags[i & 0xFF] & 4) | (i & 128) | ((acc & 0x0F) - (i & 0x0F) <= 0 ? 0 : 16) | 2;
            }
        }
    }

    /**
     * length becomes an end index, and each Tracer8080 call's return value becomes the next start
     * index. A length of zero or less yields only the header line.
     */
    public static String disassemble(int[] memory, int from, int baseAddr, int length) {
        length += from;

        StringBuffer sb = new StringBuffer("addr : +0 +1 +2 +3 : - - - - - - - - - -;");
        sb.append("\n");

        while (from < length) {
            from = Tracer8080.disassemble(sb, memory, from, baseAddr, true, 0);
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Delegates with an id of 0.
     */
    public Z80Cpu2(Controller controller, MemoryPort memory, MemoryBus bus) {
        this(0, controller, memory, bus);
    }

    /**
     * Stores the controller, memory port and bus, and creates the Tracer8080 engine with this
     * instance as its first argument.
     */
    private Z80Cpu2(int id, Controller controller, MemoryPort memory, MemoryBus bus) {
        Log.info("CPU", "uCOM-80F");
        this.controller = controller;
        this.memoryPort = memory;
        this.bus = bus;
        this.id = 0;
        this.engine = new Tracer8080(this, memory, bus);
    }

    /**
     * Only pc, the flag byte, interrupt state and the halt latch change; sp and the other
     * registers keep their values. The mask 215 clears bits 3 and 5 of the flag byte, and bit 1 is
     * forced on.
     */
    public final void reset() {
        pc = 0;
        loA = (loA & 215) | 2;
        interruptEnable = 0;
        interruptAccepted = false;
        halted = false;
    }
    
    /**
     * Returns the cost of the step just run. Every value returned is a multiple of 64, for example
     * 256 = 4 × 64 and 1088 = 17 × 64.
     */
    public final int runCycle() {
        // Set on the previous call, so an interrupt is serviced at the start of the call after the
        // one that saw the request, before any opcode fetch.
        if(interruptAccepted) {
            halted = false;
            // Opens a batch on the port before the pushPc writes; addHl is the only place that
            // calls endBatch.
            activePort.beginBatch();
            int n = controller.takeVector();
            // Disables further interrupts before the push, so the handler runs with interrupts off
            // until an enable opcode (251) runs.
            interruptEnable = 0;
            interruptAccepted = false;
            pushPc();
            // Only bits 3-5 of the vector are kept, so the target is one of 0x00, 0x08 ... 0x38;
            // for example, a vector of 0xCF jumps to 0x08.
            pc = (n & 0x38);
            return 704;
        }
        // Evaluated before the halted check, so a halted processor with interrupts enabled still
        // latches a request and wakes on the next call.
        interruptAccepted = interruptEnable == 8 && controller.hasRequest();
        
        if(halted) {
            // pc is not advanced, so the halted processor keeps fetching the same address until an
            // interrupt clears halted.
            activePort.fetch(pc);
            return 256;
        }

        int n = pc;
        // pc already points past the opcode here, so fetchByte and fetchWord read the operands
        // that follow it.
        pc = (n + 1) & 65535;
        switch(activePort.fetch(n)) {
            case 0:
                return 256;
            case 1:
                loB = fetchByte();
                hiB = fetchByte();
                return 640;
            case 2:
                activePort.write(loB | (hiB << 8), hiA);
                return 448;
            case 3:
                // 16-bit increment across two bytes. Since + binds tighter than &, the high byte
                // is (hiB + carry) & 255: loB 0xFF with hiB 0x12 gives loB 0 and hiB 0x13.
                n = loB + 1;
                loB = n & 255;
                hiB = hiB + (n >>> 8) & 255;
                return 320;
            case 4:
                // inc8 and dec8 keep the existing carry bit and take the other flags from the
                // tables.
                hiB = inc8(hiB);
                return 320;
            case 5:
                hiB = dec8(hiB);
                return 320;
            case 6:
                hiB = fetchByte();
                return 448;
            case 7:
                // Rotate left: the old bit 7 goes to bit 0 and to the carry bit. Mask 214 clears
                // the carry bit and bits 3 and 5 and keeps the rest.
                n = hiA >>> 7;
                hiA = ((hiA << 1) | n) & 255;
                loA = (loA & 214) | n;
                return 256;
            case 8:
                return 256;
            case 9:
                addHl(loB | (hiB << 8));
                return 640;
            case 10:
                hiA = activePort.read(loB | (hiB << 8));
                return 448;
            case 11:
                // For loB 0, n is -1 and n >>> 8 is 0xFFFFFF, whose low byte is 255. Adding that
                // is a decrement mod 256, so hiB 0x13 becomes 0x12 and loB becomes 0xFF.
                n = loB - 1;
                loB = n & 255;
                hiB = hiB + (n >>> 8) & 255;
                return 320;
            case 12:
                loB = inc8(loB);
                return 320;
            case 13:
                loB = dec8(loB);
                return 320;
            case 14:
                loB = fetchByte();
                return 448;
            case 15:
                // Rotate right: bit 0 goes to bit 7 and to the carry bit. hiA >>> 1 never exceeds
                // 127, so no mask is needed.
                n = hiA & 1;
                hiA = (n << 7) | (hiA >>> 1);
                loA = (loA & 214) | n;
                return 256;
            case 16:
                return 256;
            case 17:
                loC = fetchByte();
                D = fetchByte();
                return 640;
            case 18:
                activePort.write(loC | (D << 8), hiA);
                return 448;
            case 19:
                n = loC + 1;
                loC = n & 255;
                D = D + (n >>> 8) & 255;
                return 320;
            case 20:
                D = inc8(D);
                return 320;
            case 21:
                D = dec8(D);
                return 320;
            case 22:
                D = fetchByte();
                return 448;
            case 23:
                // Rotate left through the carry bit: the old carry enters bit 0, and the old bit 7
                // becomes the new carry.
                n = hiA;
                hiA = ((n << 1) | (loA & 1)) & 255;
                loA = (loA & 214) | (n >>> 7);
                return 256;
            case 24:
                return 256;
            case 25:
                n = loC;
                addHl(n | (D << 8));
                return 640;
            case 26:
                hiA = activePort.read(loC | (D << 8));
                return 448;
            case 27:
                n = loC - 1;
                loC = n & 255;
                D = D + (n >>> 8) & 255;
                return 320;
            case 28:
                loC = inc8(loC);
                return 320;
            case 29:
                loC = dec8(loC);
                return 320;
            case 30:
                loC = fetchByte();
                return 448;
            case 31:
                // Rotate right through the carry bit: the old carry enters bit 7, and the old bit
                // 0 becomes the new carry.
                n = hiA & 1;
                hiA = ((loA & 1) << 7) | (hiA >>> 1);
                loA = (loA & 214) | n;
                return 256;
            case 32:
                return 256;
            case 33:
                loD = fetchByte();
                H = fetchByte();
                return 640;
            case 34:
                // Stores the low byte at the operand address and the high byte at the next
                // address, wrapping at 65535.
                n = fetchWord();
                activePort.write(n, loD);
                activePort.write((n + 1) & 65535, H);
                return 1024;
            case 35:
                n = loD + 1;
                loD = n & 255;
                H = H + (n >>> 8) & 255;
                return 320;
            case 36:
                H = inc8(H);
                return 320;
            case 37:
                H = dec8(H);
                return 320;
            case 38:
                H = fetchByte();
                return 448;
            case 39: {
                // decimal adjust of the accumulator
                int flags = loA & 3;
                if((hiA & 15) > 9 || (loA & 16) == 16) {
                    // & binds after +, so this is bit 4 of (low nibble + 6); low nibble 0x0B gives
                    // 17, which sets bit 4.
                    flags |= (hiA & 15) + 6 & 16;
                    // hiA can exceed 255 here, for example 0xFF + 6 = 0x105. It is then above 159,
                    // so the next step always masks it before szFlags is indexed.
                    hiA += 6;
                }
                // Example: 0x9A becomes 0xA0 in the step above, and 160 > 159 sets the carry bit
                // and wraps the result to 0, which sets bit 6.
                if(hiA > 159 || (loA & 1) == 1) {
                    flags |= 1;
                    hiA = (hiA + 96) & 255;
                }
                loA = flags | szFlags[hiA];
                return 256;
            }
            case 40:
                return 256;
            case 41:
                addHl(loD | (H << 8));
                return 640;
            case 42:
                n = fetchWord();
                loD = activePort.read(n);
                H = activePort.read((n + 1) & 65535);
                return 1024;
            case 43:
                n = loD - 1;
                loD = n & 255;
                H = H + (n >>> 8) & 255;
                return 320;
            case 44:
                loD = inc8(loD);
                return 320;
            case 45:
                loD = dec8(loD);
                return 320;
            case 46:
                loD = fetchByte();
                return 448;
            case 47:
                // Complements the accumulator and leaves the flag byte unchanged.
                hiA ^= 255;
                return 256;
            case 48:
                return 256;
            case 49:
                sp = fetchWord();
                return 640;
            case 50:
                activePort.write(fetchWord(), hiA);
                return 832;
            case 51:
                sp = (sp + 1) & 65535;
                return 320;
            case 52:
                n = loD | (H << 8);
                // Read-modify-write at the H/loD address; the flags follow inc8, so the carry bit
                // is preserved.
                activePort.write(n, inc8(activePort.read(n)));
                return 640;
            case 53:
                n = loD | (H << 8);
                activePort.write(n, dec8(activePort.read(n)));
                return 640;
            case 54:
                activePort.write(loD | (H << 8), fetchByte());
                return 640;
            case 55:
                // Sets the carry bit; the next case toggles it.
                loA |= 1;
                return 256;
            case 56:
                return 256;
            case 57:
                addHl(sp);
                return 640;
            case 58:
                hiA = activePort.read(fetchWord());
                return 832;
            case 59:
                sp = (sp - 1) & 65535;
                return 320;
            case 60:
                hiA = inc8(hiA);
                return 320;
            case 61:
                hiA = dec8(hiA);
                return 320;
            case 62:
                hiA = fetchByte();
                return 448;
            case 63:
                loA ^= 1;
                return 256;
            case 64:
                // Each same-register copy (64, 73, 82, 91, 100, 109, 127) changes nothing but
                // still costs 320.
                return 320;
            case 65:
                hiB = loB;
                return 320;
            case 66:
                hiB = D;
                return 320;
            case 67:
                hiB = loC;
                return 320;
            case 68:
                hiB = H;
                return 320;
            case 69:
                hiB = loD;
                return 320;
            case 70:
                hiB = activePort.read(loD | (H << 8));
                return 448;
            case 71:
                hiB = hiA;
                return 320;
            case 72:
                loB = hiB;
                return 320;
            case 73:
                return 320;
            case 74:
                loB = D;
                return 320;
            case 75:
                loB = loC;
                return 320;
            case 76:
                loB = H;
                return 320;
            case 77:
                loB = loD;
                return 320;
            case 78:
                loB = activePort.read(loD | (H << 8));
                return 448;
            case 79:
                loB = hiA;
                return 320;
            case 80:
                D = hiB;
                return 320;
            case 81:
                D = loB;
                return 320;
            case 82:
                return 320;
            case 83:
                D = loC;
                return 320;
            case 84:
                D = H;
                return 320;
            case 85:
                D = loD;
                return 320;
            case 86:
                D = activePort.read(loD | (H << 8));
                return 448;
            case 87:
                D = hiA;
                return 320;
            case 88:
                loC = hiB;
                return 320;
            case 89:
                loC = loB;
                return 320;
            case 90:
                loC = D;
                return 320;
            case 91:
                return 320;
            case 92:
                loC = H;
                return 320;
            case 93:
                loC = loD;
                return 320;
            case 94:
                loC = activePort.read(loD | (H << 8));
                return 448;
            case 95:
                loC = hiA;
                return 320;
            case 96:
                H = hiB;
                return 320;
            case 97:
                H = loB;
                return 320;
            case 98:
                H = D;
                return 320;
            case 99:
                H = loC;
                return 320;
            case 100:
                return 320;
            case 101:
                H = loD;
                return 320;
            case 102:
                // The address is computed from the old H before H is overwritten; case 110 does
                // the same with loD.
                H = activePort.read(loD | (H << 8));
                return 448;
            case 103:
                H = hiA;
                return 320;
            case 104:
                loD = hiB;
                return 320;
            case 105:
                loD = loB;
                return 320;
            case 106:
                loD = D;
                return 320;
            case 107:
                loD = loC;
                return 320;
            case 108:
                loD = H;
                return 320;
            case 109:
                return 320;
            case 110:
                loD = activePort.read(loD | (H << 8));
                return 448;
            case 111:
                loD = hiA;
                return 320;
            case 112:
                activePort.write(loD | (H << 8), hiB);
                return 448;
            case 113:
                activePort.write(loD | (H << 8), loB);
                return 448;
            case 114:
                activePort.write(loD | (H << 8), D);
                return 448;
            case 115:
                activePort.write(loD | (H << 8), loC);
                return 448;
            case 116:
                activePort.write(loD | (H << 8), H);
                return 448;
            case 117:
                activePort.write(loD | (H << 8), loD);
                return 448;
            case 118:
                // pc already points past this opcode, so the address pushed when an interrupt
                // wakes the processor is that of the next instruction.
                halted = true;
                return 448;
            case 119:
                activePort.write(loD | (H << 8), hiA);
                return 448;
            case 120:
                hiA = hiB;
                return 320;
            case 121:
                hiA = loB;
                return 320;
            case 122:
                hiA = D;
                return 320;
            case 123:
                hiA = loC;
                return 320;
            case 124:
                hiA = H;
                return 320;
            case 125:
                hiA = loD;
                return 320;
            case 126:
                hiA = activePort.read(loD | (H << 8));
                return 448;
            case 127:
                return 320;
            case 128:
                addA(hiB);
                return 256;
            case 129:
                addA(loB);
                return 256;
            case 130:
                addA(D);
                return 256;
            case 131:
                addA(loC);
                return 256;
            case 132:
                addA(H);
                return 256;
            case 133:
                addA(loD);
                return 256;
            case 134:
                addA(activePort.read(loD | (H << 8)));
                return 448;
            case 135:
                addA(hiA);
                return 256;
            case 136:
                adcA(hiB);
                return 256;
            case 137:
                adcA(loB);
                return 256;
            case 138:
                adcA(D);
                return 256;
            case 139:
                adcA(loC);
                return 256;
            case 140:
                adcA(H);
                return 256;
            case 141:
                adcA(loD);
                return 256;
            case 142:
                adcA(activePort.read(loD | (H << 8)));
                return 448;
            case 143:
                adcA(hiA);
                return 256;
            case 144:
                subA(hiB);
                return 256;
            case 145:
                subA(loB);
                return 256;
            case 146:
                subA(D);
                return 256;
            case 147:
                subA(loC);
                return 256;
            case 148:
                subA(H);
                return 256;
            case 149:
                subA(loD);
                return 256;
            case 150:
                subA(activePort.read(loD | (H << 8)));
                return 448;
            case 151:
                subA(hiA);
                return 256;
            case 152:
                sbcA(hiB);
                return 256;
            case 153:
                sbcA(loB);
                return 256;
            case 154:
                sbcA(D);
                return 256;
            case 155:
                sbcA(loC);
                return 256;
            case 156:
                sbcA(H);
                return 256;
            case 157:
                sbcA(loD);
                return 256;
            case 158:
                sbcA(activePort.read(loD | (H << 8)));
                return 448;
            case 159:
                sbcA(hiA);
                return 256;
            case 160:
                setAndFlags(hiB);
                return 256;
            case 161:
                setAndFlags(loB);
                return 256;
            case 162:
                setAndFlags(D);
                return 256;
            case 163:
                setAndFlags(loC);
                return 256;
            case 164:
                setAndFlags(H);
                return 256;
            case 165:
                setAndFlags(loD);
                return 256;
            case 166:
                setAndFlags(activePort.read(loD | (H << 8)));
                return 448;
            case 167:
                setAndFlags(hiA);
                return 256;
            case 168:
                hiA ^= hiB;
                setLogicFlags(hiA);
                return 256;
            case 169:
                hiA ^= loB;
                setLogicFlags(hiA);
                return 256;
            case 170:
                hiA ^= D;
                setLogicFlags(hiA);
                return 256;
            case 171:
                hiA ^= loC;
                setLogicFlags(hiA);
                return 256;
            case 172:
                hiA ^= H;
                setLogicFlags(hiA);
                return 256;
            case 173:
                hiA ^= loD;
                setLogicFlags(hiA);
                return 256;
            case 174:
                hiA ^= activePort.read(loD | (H << 8));
                setLogicFlags(hiA);
                return 448;
            case 175:
                // XOR of the accumulator with itself is always 0, so the result is stored
                // directly.
                hiA = 0;
                setLogicFlags(hiA);
                return 256;
            case 176:
                hiA |= hiB;
                setLogicFlags(hiA);
                return 256;
            case 177:
                hiA |= loB;
                setLogicFlags(hiA);
                return 256;
            case 178:
                hiA |= D;
                setLogicFlags(hiA);
                return 256;
            case 179:
                hiA |= loC;
                setLogicFlags(hiA);
                return 256;
            case 180:
                hiA |= H;
                setLogicFlags(hiA);
                return 256;
            case 181:
                hiA |= loD;
                setLogicFlags(hiA);
                return 256;
            case 182:
                hiA |= activePort.read(loD | (H << 8));
                setLogicFlags(hiA);
                return 448;
            case 183:
                // OR of the accumulator with itself leaves it unchanged and only rebuilds the
                // flags.
                setLogicFlags(hiA);
                return 256;
            case 184:
                cpA(hiB);
                return 256;
            case 185:
                cpA(loB);
                return 256;
            case 186:
                cpA(D);
                return 256;
            case 187:
                cpA(loC);
                return 256;
            case 188:
                cpA(H);
                return 256;
            case 189:
                cpA(loD);
                return 256;
            case 190:
                cpA(activePort.read(loD | (H << 8)));
                return 448;
            case 191:
                cpA(hiA);
                return 256;
            case 192:
                // Conditional returns cost 320 when the condition fails and 704 when they pop pc;
                // bit 6 of loA is the tested flag here.
                if((loA & 64) == 64) {
                    return 320;
                }
                pc = popWord();
                return 704;
            case 193:
                loB = popByte();
                hiB = popByte();
                return 640;
            case 194:
                // The operand word is always fetched, so pc skips it whether or not the jump is
                // taken.
                n = fetchWord();
                if((loA & 64) == 0) {
                    pc = n;
                }
                return 640;
            case 195:
                // Reads the target without advancing pc, since pc is replaced at once.
                pc = activePort.read(pc) | (activePort.read((pc + 1) & 65535) << 8);
                return 640;
            case 196:
                n = fetchWord();
                // Conditional calls cost 704 when not taken and 1088 when they push and jump; the
                // operand is consumed in both paths.
                if((loA & 64) == 64) {
                    return 704;
                }
                pushPc();
                pc = n;
                return 1088;
            case 197:
                pushWord(loB, hiB);
                return 704;
            case 198:
                addA(fetchByte());
                return 448;
            case 199:
                pushPc();
                pc = 0;
                return 704;
            case 200:
                if((loA & 64) == 0) {
                    return 320;
                }
                pc = popWord();
                return 704;
            case 201:
                pc = popWord();
                return 640;
            case 202:
                n = fetchWord();
                if((loA & 64) == 64) {
                    pc = n;
                }
                return 640;
            case 203:
                return 256;
            case 204:
                n = fetchWord();
                if((loA & 64) == 0) {
                    return 704;
                }
                pushPc();
                pc = n;
                return 1088;
            case 205:
                n = fetchWord();
                pushPc();
                pc = n;
                return 1088;
            case 206:
                adcA(fetchByte());
                return 448;
            case 207:
                pushPc();
                pc = 8;
                return 704;
            case 208:
                if((loA & 1) == 1) {
                    return 320;
                }
                pc = popWord();
                return 704;
            case 209:
                loC = popByte();
                D = popByte();
                return 640;
            case 210:
                n = fetchWord();
                if((loA & 1) == 0) {
                    pc = n;
                }
                return 640;
            case 211:
                // Port writes go through activeBus, not activePort; the port number is the next
                // byte.
                activeBus.write(fetchByte(), hiA);
                return 640;
            case 212:
                n = fetchWord();
                if((loA & 1) == 1) {
                    return 704;
                }
                pushPc();
                pc = n;
                return 1088;
            case 213:
                pushWord(loC, D);
                return 704;
            case 214:
                subA(fetchByte());
                return 448;
            case 215:
                pushPc();
                pc = 16;
                return 704;
            case 216:
                if((loA & 1) == 0) {
                    return 320;
                }
                pc = popWord();
                return 704;
            case 217:
                return 256;
            case 218:
                n = fetchWord();
                if((loA & 1) == 1) {
                    pc = n;
                }
                return 640;
            case 219:
                hiA = activeBus.read(fetchByte());
                return 640;
            case 220:
                n = fetchWord();
                if((loA & 1) == 0) {
                    return 704;
                }
                pushPc();
                pc = n;
                return 1088;
            case 221:
                return 256;
            case 222:
                sbcA(fetchByte());
                return 448;
            case 223:
                pushPc();
                pc = 24;
                return 704;
            case 224:
                if((loA & 4) == 4) {
                    return 320;
                }
                pc = popWord();
                return 704;
            case 225:
                loD = popByte();
                H = popByte();
                return 640;
            case 226:
                n = fetchWord();
                if((loA & 4) == 0) {
                    pc = n;
                }
                return 640;
            case 227: {
                // Exchanges loD with the byte at sp and H with the byte at sp + 1 (wrapping); sp
                // itself is unchanged.
                n = (sp + 1) & 65535;
                int value = activePort.read(sp);
                activePort.write(sp, loD);
                loD = value;

                value = activePort.read(n);
                activePort.write(n, H);
                H = value;

                return 1152;
            }
            case 228:
                n = fetchWord();
                if((loA & 4) == 4) {
                    return 704;
                }
                pushPc();
                pc = n;
                return 1088;
            case 229:
                pushWord(loD, H);
                return 704;
            case 230:
                setAndFlags(fetchByte());
                return 448;
            case 231:
                pushPc();
                pc = 32;
                return 704;
            case 232:
                if((loA & 4) == 0) {
                    return 320;
                }
                pc = popWord();
                return 704;
            case 233:
                pc = loD | (H << 8);
                return 320;
            case 234:
                n = fetchWord();
                if((loA & 4) == 4) {
                    pc = n;
                }
                return 640;
            case 235:
                // Swaps the D/loC pair with the H/loD pair, byte by byte.
                n = D;
                D = H;
                H = n;
                n = loC;
                loC = loD;
                loD = n;
                return 256;
            case 236:
                n = fetchWord();
                if((loA & 4) == 0) {
                    return 704;
                }
                pushPc();
                pc = n;
                return 1088;
            case 237:
                return 256;
            case 238:
                hiA ^= fetchByte();
                setLogicFlags(hiA);
                return 448;
            case 239:
                pushPc();
                pc = 40;
                return 704;
            case 240:
                if((loA & 128) == 128) {
                    return 320;
                }
                pc = popWord();
                return 704;
            case 241:
                // The popped flag byte is normalised with the same mask as reset, so bits 3 and 5
                // are always clear and bit 1 is always set.
                loA = (popByte() & 215) | 2;
                hiA = popByte();
                return 640;
            case 242:
                n = fetchWord();
                if((loA & 128) == 0) {
                    pc = n;
                }
                return 640;
            case 243:
                // Also drops a request latched on this call, so it is not serviced on the next
                // one.
                interruptEnable = 0;
                interruptAccepted = false;
                return 256;
            case 244:
                n = fetchWord();
                if((loA & 128) == 128) {
                    return 704;
                }
                pushPc();
                pc = n;
                return 1088;
            case 245:
                pushWord(loA, hiA);
                return 704;
            case 246:
                hiA |= fetchByte();
                setLogicFlags(hiA);
                return 448;
            case 247:
                pushPc();
                pc = 48;
                return 704;
            case 248:
                if((loA & 128) == 0) {
                    return 320;
                }
                pc = popWord();
                return 704;
            case 249:
                sp = loD | (H << 8);
                return 320;
            case 250:
                n = fetchWord();
                if((loA & 128) == 128) {
                    pc = n;
                }
                return 640;
            case 251:
                // Only the value 8 counts as enabled in the interrupt check in runCycle.
                interruptEnable = 8;
                return 256;
            case 252:
                n = fetchWord();
                if((loA & 128) == 0) {
                    return 704;
                }
                pushPc();
                pc = n;
                return 1088;
            case 253:
                return 256;
            case 254:
                cpA(fetchByte());
                return 448;
            case 255:
                pushPc();
                pc = 56;
                return 704;
            default:
                return 256;
        }
    }

    /**
     * Returns the byte at pc and advances pc by one, wrapping at 65535.
     */
    private int fetchByte() {
        int n = pc;
        pc = (pc + 1) & 65535;
        return activePort.read(n);
    }

    /**
     * Little-endian: the byte at pc is the low half; the second address wraps, so a word at 0xFFFF
     * takes its high byte from 0.
     */
    private int fetchWord() {
        int n = pc;
        pc = (pc + 2) & 65535;
        return activePort.read(n) | (activePort.read((n + 1) & 65535) << 8);
    }

    /**
     * The stack grows downward, so popping reads at sp and then raises it.
     */
    private int popByte() {
        int n = sp;
        sp = (sp + 1) & 65535;
        return activePort.read(n);
    }
    
    private int popWord() {
        int n = sp;
        sp = (sp + 2) & 65535;
        return activePort.read(n) | (activePort.read((n + 1) & 65535) << 8);
    }

    /**
     * Writes the high byte at sp - 1 and the low byte at sp - 2, so popByte reads the low byte
     * first and popWord reads it as the low half.
     */
    private void pushWord(int lo, int hi) {
        activePort.write((sp - 1) & 65535, hi);
        sp = (sp - 2) & 65535;
        activePort.write(sp, lo);
    }

    private void pushPc() {
        activePort.write((sp - 1) & 65535, pc >>> 8);
        sp = (sp - 2) & 65535;
        activePort.write(sp, pc & 255);
    }
    
    private int inc8(int value) {
        int output = incTable[value];
        // Bit 0 (carry) is kept from the old flags, and bits 1-7 come from the table entry.
        loA = (loA & 1) | (output & 254);
        return output >>> 8;
    }

    private int dec8(int value) {
        int output = decTable[value];
        loA = (loA & 1) | (output & 254);
        return output >>> 8;
    }

    private void addA(int value) {
        int output = addTable[value][hiA];
        // The low byte of the entry is the whole new flag byte, including the carry from the sum.
        loA = output & 255;
        hiA = output >>> 8;
    }

    private void adcA(int value) {
        // The current carry bit selects the table half, so the carry-in is applied by the lookup
        // itself.
        int output = adcTable[loA & 1][value][hiA];
        loA = output & 255;
        hiA = output >>> 8;
    }

    private void subA(int value) {
        int output = subTable[value][hiA];
        loA = output & 255;
        hiA = output >>> 8;
    }

    private void sbcA(int value) {
        int output = sbcTable[loA & 1][value][hiA];
        loA = output & 255;
        hiA = output >>> 8;
    }

    /**
     * Sets the same flags as subA but leaves the accumulator unchanged.
     */
    private void cpA(int value) {
        int output = subTable[value][hiA];
        loA = output & 255;
    }

    private void addHl(int value) {
        // The sum of two 16-bit values is at most 0x1FFFE, so v >>> 16 is 0 or 1 and becomes the
        // carry bit. The other flags keep their values apart from bits 3 and 5, which are cleared.
        int v = (loD | (H << 8)) + value;
        loA = (loA & 214) | (v >>> 16);
        loD = v & 255;
        H = (v >>> 8) & 255;
        // Closes the batch that the interrupt path opens with beginBatch.
        activePort.endBatch();
    }
    
    private void setAndFlags(int value) {
        // << binds before |, so bit 4 is set when bit 3 of either operand is set. szFlags has no
        // bit 0, so the carry bit is cleared. Example: hiA 0x08 with value 0x01 gives result 0,
        // which sets bit 6 and bit 4.
        loA = szFlags[hiA & value] | ((hiA | value) & 8) << 1;
        hiA &= value;
    }
    
    private void setLogicFlags(int value) {
        // Replaces the whole flag byte, so the carry bit and bit 4 are both cleared.
        loA = szFlags[value];
    }
    
    /**
     * Return the CPU type.
     * 
     * @return always 0
     */
    public final int getType() {
        return 0;
    }
    
    /**
     * Find the index corresponding to the given element name.
     * 
     * @param s an element name
     * @param i an additional parameter value
     * @return the element index or -1 if not found
     */
    public final int findIndex(String s, int i) {
        int e;
        // Prefixes are tested in order, and the first match wins.
        if(s.startsWith("IM:0")) e = 0;
        else if(s.startsWith("M1")) e = 2;
        else if(s.startsWith("MR")) e = 3;
        else if(s.startsWith("MW")) e = 4;
        else if(s.startsWith("PC")) e = 5;
        else if(s.startsWith("IN")) e = 6;
        else if(s.startsWith("OT")) e = 7;
        else e = -1;
        // When i is -1, any match other than index 0 is rejected: findIndex("MR", -1) gives -1,
        // findIndex("IM:0", -1) gives 0, and findIndex("PC", 3) gives 5.
        if(i == -1 && e != 0) e = -1;
        return e;
    }

    /**
     * Copy the register state to the tracer when debugging is enabled, then run one cycle.
     * 
     * @return the value returned by runCycle
     * @see #runCycle
     */
    public final int getSlot() {
        if(usingDebug) {
            // The vector is peeked, not taken, so the interrupt path in runCycle still takes it.
            // -1 is passed when no request was latched.
            engine.setInterrupt(interruptEnable == 8, interruptAccepted ? controller.peekVector() : -1);

            // The snapshot is taken before runCycle, so the engine sees the state before the
            // instruction runs.
            engine.regs[0] = pc;
            engine.regs[1] = sp;
            engine.regs[2] = hiA;
            engine.regs[3] = loA;
            engine.regs[4] = hiB;
            engine.regs[5] = loB;
            engine.regs[6] = D;
            engine.regs[7] = loC;
            engine.regs[8] = H;
            engine.regs[9] = loD;
        }
        return runCycle();
    }
    
    /**
     * Normalise the flag bits of element 10 before passing the value on.
     * 
     * @param e an element index
     * @param i an address or additional parameter
     * @return the value returned by the superclass
     */
    public final int getOffset(int e, int i) {
        // 65495 is 0xFFD7: it clears bits 3 and 5 of the low byte and keeps the high byte, then
        // bit 1 is set, the same normalisation as reset. For example, 0x12FF becomes 0x12D7.
        if(e == 10) i = (i & 65495) | 0x2;
        return super.getOffset(e, i);
    }
    
    /**
     * Print the command at the given index.
     * 
     * @param s a string buffer
     * @param r the memory values
     * @param idx an index value into r
     * @param baseAddr the address of memory[0]
     * @param dbg not used
     * @return the index of the next command
     */
    public final int formatLine(StringBuffer s, int[] r, int idx, int baseAddr, boolean dbg) {
        // Same call as disassemble but with false as the fifth argument; the dbg parameter is not
        // passed on.
        return Tracer8080.disassemble(s, r, idx, baseAddr, false, 0);
    }
}
