/*
 * Models a bus in which only address bit 15 and the low ten address bits pick a cell, so 64 KiB
 * reduces to two kilobytes: ROM loaded from two machine entries below 0x8000 and writable RAM
 * above it. Each fetch, read and write adds the ROM or RAM wait count to pendingWait; fetches and
 * batch starts switch the interrupts Config off, while reads, writes, ticks and batch ends switch
 * it back on. The other public methods expose named views of the map, and writeValues and
 * matchBlock move whole images between an int array and the cells, with -1 marking cells to leave
 * alone.
 */
package hal8999.u80.memory;

import hal8999.emu.core.Buffers;
import app.panel.MachineConfig;
import hal8999.keyboard.Config;

import java.util.Arrays;

public final class Mtk80Memory extends AbstractMemory {

   private Config interrupts;
   /**
    * Example: 0x1234 & 0x83ff gives 0x0234 and 0x9234 & 0x83ff gives 0x8234, so both halves repeat
    * every kilobyte.
    */
   private int addrMask;

   public Mtk80Memory(MachineConfig machine, int waitStates, int[] cells, Config interrupts) {
      super(machine, cells, false);

      this.interrupts = interrupts;

      Buffers.loadRom("BIOS[R_8M]", super.memory, 0, 1024,
             machine.entryNames[11], machine.entryOffsets[11]);

      // Loads 256 cells at 768, over the last quarter of the kilobyte loaded just before.
      Buffers.loadRom("BIOS[USR0]", super.memory, 768, 256,
             machine.entryNames[1], machine.entryOffsets[1]);

      saveSnapshot();
      // folds every address onto the 1 KiB at 0x0000 or the 1 KiB at 0x8000
      this.addrMask  = 0x83ff;
      setWaitStates(waitStates);
      restoreSnapshot(true);
   }

   protected final int peek(int address) {
      return 0;
   }

   protected final int fetch(int address) {
      this.interrupts.disable();
      if (address < 32768) {
         this.pendingWait += this.romWait;
         return this.memory[address & this.addrMask];
      } else {
         this.pendingWait += this.ramWait;
         return this.memory[address & this.addrMask];
      }
   }

   protected final int read(int address) {
      this.interrupts.enable();
      if (address < 32768) {
         this.pendingWait += this.romWait;
         int index = address & this.addrMask;
         return this.memory[index];
      } else {
         this.pendingWait += this.ramWait;
         return this.memory[address & this.addrMask];
      }
   }

   /**
    * The RAM wait is charged even when the store is dropped; addresses below 0x8000 are never
    * stored, so the ROM kilobyte cannot change through the bus.
    */
   protected final void write(int address, int value) {
      this.interrupts.enable();
      this.pendingWait += this.ramWait;
      if (address >= 32768) {
         this.memory[address & this.addrMask] = value;
      }

   }

   public final void tick() {
      this.interrupts.enable();
      this.pendingWait += this.ramWait;
   }

   protected final void beginBatch() {
      this.interrupts.disable();
      this.pendingWait += this.ramWait;
   }

   protected final void endBatch() {
      this.interrupts.enable();
   }

   /**
    * The loop length follows the allocated array, not length, and masking lets any start in range
    * read its mirrored cell.
    */
   public final int[] getSlice(int start, int length) {
      int[] dump = Buffers.allocate(0, 65535, start, length);
      int end = start + dump.length;
      int dest = 0;

      for (int i = start; i < end; ++i) {
         dump[dest++] = this.memory[i & this.addrMask];
      }

      return dump;
   }

   public final int[][] getTable() {
      return new int[][]{{0, 65536, 1}, {2, 1024, 1}, {3, 1024, 1}};
   }

   public final String[] getNames() {
      return new String[]{"MTK-80 : Current Map", "MTK-80 : ROM", "MTK-80 : RAM"};
   }

   /**
    * The return value is the base address of the copied view, and dest.length sets how many cells
    * are copied; unknown types get the fill value 165.
    */
   public final int readValues(int[] dest, int type) {
      switch (type) {
         case 0:
            return this.dumpAll(dest);
         case 1:
         default:
            Arrays.fill(dest, 165);
            return 0;
         case 2:
            System.arraycopy(this.memory, 0, dest, 0, dest.length);
            return 0;
         case 3:
            System.arraycopy(this.memory, 32768, dest, 0, dest.length);
            return 32768;
      }
   }

   /**
    * dest must hold 65536 cells: each kilobyte is repeated 32 times across its half.
    */
   private int dumpAll(int[] dest) {
      int start;
      for (start = 0; start < 32768; start += 1024) {
         System.arraycopy(this.memory, 0, dest, start, 1024);
      }

      for (start = 32768; start < 65536; start += 1024) {
         System.arraycopy(this.memory, 32768, dest, start, 1024);
      }

      return 0;
   }

   /**
    * Type 0 writes the two kilobytes into src at their own addresses and -1 everywhere else, the
    * same marker matchBlock skips.
    */
   public final void writeValues(int[] src, int type) {
      switch (type) {
         case 0:
            System.arraycopy(this.memory, 0, src, 0, 1024);
            Arrays.fill(src, 1024, 32768, -1);
            System.arraycopy(this.memory, 32768, src, 32768, 1024);
            Arrays.fill(src, 33792, 65536, -1);
         case 1:
         default:
      }
   }

   /**
    * Type 0 stores through the mask, so it can also change the ROM kilobyte, then refreshes src
    * with the mirrored view and is the only case returning true.
    */
   public final boolean matchBlock(int type, int[] src, int start, int len) {
      switch (type) {
         case 0:
            int end = start + len;
            for (int i = start; i < end; ++i) {
               int value = src[i];
               // negative entries mark cells that are left untouched
               if (value >= 0) {
                  this.memory[i & this.addrMask] = value;
               }
            }

            this.dumpAll(src);
            return true;
         case 1:
         default:
            return false;
         case 2:
            System.arraycopy(src, start, this.memory, start, len);
            return false;
         case 3:
            System.arraycopy(src, start, this.memory, start + 32768, len);
            return false;
      }
   }
}
