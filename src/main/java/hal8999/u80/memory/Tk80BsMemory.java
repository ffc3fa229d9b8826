/*
 * Emulates a bus with a 512-cell boot ROM at 0x0000, further ROM images placed by a
 * BasicRomSwitch, and a window at 0x7C00-0x7FFF whose accesses go to devices rather than the cell
 * array. Fetches and reads take a 1 KiB slot from address >>> 10, add the ROM wait below 0x8000
 * and the RAM wait above, and route 0x7C00-0x7DFF to two keyboard PPIs, a sound PPI, a USART and a
 * screen PPI, and 0x7E00-0x7FFF to the screen. Writes add the RAM wait, drop stores into ROM or
 * protected slots, and send I/O stores to the device while recording them in shadow. A hard
 * restoreSnapshot clears shadow and hands the cells and snapshot to the ROM switch, and the view
 * methods copy named regions to and from int arrays.
 */
package hal8999.u80.memory;

import app.t88.EmulatorControl;
import hal8999.emu.core.Buffers;
import app.panel.MachineConfig;
import hal8999.keyboard.BasicRomSwitch;
import hal8999.keyboard.KeyInputs;
import hal8999.u80.sound.BaseBoard;
import hal8999.u80.display.BasicStationScreen;

import java.util.Arrays;

public final class Tk80BsMemory extends AbstractMemory {

   private KeyInputs keyInputs;
   /**
    * Supplies the sound PPI, USART, screen PPI and screen control used below, and owns the ROM
    * images loaded into memory.
    */
   private BasicRomSwitch romSwitch;
   // last values written to the I/O window at 0x7C00-0x7DFF
   private int[] shadow;
   private BasicStationScreen screen;

   public Tk80BsMemory(MachineConfig machine, int waitStates, int[] cells, KeyInputs keyInputs,
           BasicRomSwitch romSwitch) {
      super(machine, cells, true);

      Buffers.loadRom("BIOS[R_CP]", this.memory, 0, 512,
             machine.entryNames[8], machine.entryOffsets[8]);

      this.romSwitch = romSwitch;
      // Runs after the boot ROM load, so anything it places in the first 512 cells replaces the
      // boot image.
      romSwitch.loadRoms(machine, this.memory);
      this.screen = romSwitch.screenControl.getScreen();
      this.keyInputs = keyInputs;
      this.shadow = new int[65536];

      // Presets the I/O window 0x7C00-0x7DFF to 255 before saveSnapshot, so the snapshot and each
      // restore carry that value; write never stores into memory in this window, so cells without
      // a device keep it.
      for (int i = 31744; i < 32256; ++i) {
         this.memory[i] = 255;
      }

      saveSnapshot();
      setWaitStates(waitStates);
      restoreSnapshot(true);
   }

   /**
    * A hard restore also empties the write shadow and lets the ROM switch choose its BASIC image
    * from the restored cells and the snapshot; a soft restore leaves both alone.
    */
   public final void restoreSnapshot(boolean hard) {
      super.restoreSnapshot(hard);
      if (hard) {
         Arrays.fill(this.shadow, 0);
         this.romSwitch.selectBasic(this.memory, this.snapshot);
      }
   }

   /**
    * The result is whatever toggleBasic returns for the current cells and snapshot.
    */
   public final boolean isReadOnly() {
      return this.romSwitch.toggleBasic(this.memory, this.snapshot);
   }

   /**
    * Points key input and the ROM switch's ports at the same board, then returns that board as the
    * emulator control.
    */
   public final EmulatorControl attach(BaseBoard board) {
      this.keyInputs.setTarget(board);
      this.romSwitch.attachPorts(board);
      return board;
   }

   protected final int peek(int address) {
      return 0;
   }

   /**
    * Slots 0-30 cover 0x0000-0x7BFF and slots 32-63 cover 0x8000-0xFFFF; only slot 31 reaches
    * devices.
    */
   protected final int fetch(int address) {
      switch (address >>> 10) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
            this.pendingWait += this.romWait;
            return this.memory[address];
         // Example: 0x7DF9 (32249) >>> 10 is 31 and lies below 0x7E00, so it returns
         // usart.getStatus(); 0x7E10 (32272) is at or above 32256 and goes to screen.read.
         case 31:
            this.pendingWait += this.romWait;
            if (address >= 32256) {
               return this.screen.read(address);
            }

            // Each device read is also stored in the cell, so the read views show the last value a
            // port returned.
            switch (address) {
               case 31744:
                  return this.memory[address] = this.keyInputs.forwardInput.readPortA();
               case 31745:
                  return this.memory[address] = this.keyInputs.forwardInput.readPortB();
               case 31746:
                  return this.memory[address] = this.keyInputs.forwardInput.readPortC();
               case 31748:
                  return this.memory[address] = this.keyInputs.routeInput.readPortA();
               case 31749:
                  return this.memory[address] = this.keyInputs.routeInput.readPortB();
               case 31750:
                  return this.memory[address] = this.keyInputs.routeInput.readPortC();
               case 32240:
                  return this.memory[address] = this.romSwitch.soundPpi.readPortA();
               case 32241:
                  return this.memory[address] = this.romSwitch.soundPpi.readPortB();
               case 32242:
                  return this.memory[address] = this.romSwitch.soundPpi.readPortC();
               case 32248:
                  return this.memory[address] = this.romSwitch.usart.readData();
               case 32249:
                  return this.memory[address] = this.romSwitch.usart.getStatus();
               // 0x7DFA and 0x7DFB have no device and return the stored cell, as does every
               // unlisted address such as the control-word ports 0x7C03 and 0x7C07.
               case 32250:
               case 32251:
                  return this.memory[address];
               case 32252:
                  return this.memory[address] = this.romSwitch.screenPpi.readPortA();
               case 32253:
                  return this.memory[address] = this.romSwitch.screenPpi.readPortB();
               case 32254:
                  return this.memory[address] = this.romSwitch.screenPpi.readPortC();
               default:
                  return this.memory[address];
            }
         case 32:
            this.pendingWait += this.ramWait;
            return this.memory[address];
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
            this.pendingWait += this.ramWait;
            return this.memory[address];
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
            this.pendingWait += this.ramWait;
            return this.memory[address];
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
         case 62:
         case 63:
            this.pendingWait += this.ramWait;
            return this.memory[address];
         // Only reached when address >>> 10 is 64 or more, and it adds no wait.
         default:
            return this.memory[address];
      }
   }

   /**
    * Same routing and waits as fetch, including the port reads that update the cells.
    */
   protected final int read(int address) {
      switch (address >>> 10) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
            this.pendingWait += this.romWait;
            return this.memory[address];
         case 31:
            this.pendingWait += this.romWait;
            if (address >= 32256) {
               return this.screen.read(address);
            }

            switch (address) {
               case 31744:
                  return this.memory[address] = this.keyInputs.forwardInput.readPortA();
               case 31745:
                  return this.memory[address] = this.keyInputs.forwardInput.readPortB();
               case 31746:
                  return this.memory[address] = this.keyInputs.forwardInput.readPortC();
               case 31748:
                  return this.memory[address] = this.keyInputs.routeInput.readPortA();
               case 31749:
                  return this.memory[address] = this.keyInputs.routeInput.readPortB();
               case 31750:
                  return this.memory[address] = this.keyInputs.routeInput.readPortC();
               case 32240:
                  return this.memory[address] = this.romSwitch.soundPpi.readPortA();
               case 32241:
                  return this.memory[address] = this.romSwitch.soundPpi.readPortB();
               case 32242:
                  return this.memory[address] = this.romSwitch.soundPpi.readPortC();
               case 32248:
                  return this.memory[address] = this.romSwitch.usart.readData();
               case 32249:
                  return this.memory[address] = this.romSwitch.usart.getStatus();
               case 32250:
               case 32251:
                  return this.memory[address];
               case 32252:
                  return this.memory[address] = this.romSwitch.screenPpi.readPortA();
               case 32253:
                  return this.memory[address] = this.romSwitch.screenPpi.readPortB();
               case 32254:
                  return this.memory[address] = this.romSwitch.screenPpi.readPortC();
               default:
                  return this.memory[address];
            }
         case 32:
            this.pendingWait += this.ramWait;
            return this.memory[address];
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
            this.pendingWait += this.ramWait;
            return this.memory[address];
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
            this.pendingWait += this.ramWait;
            return this.memory[address];
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
         case 62:
         case 63:
            this.pendingWait += this.ramWait;
            return this.memory[address];
         default:
            return this.memory[address];
      }
   }

   /**
    * The RAM wait is added before the slot is known, so stores into ROM slots and the I/O window
    * cost the same as RAM stores.
    */
   protected final void write(int address, int value) {
      this.pendingWait += this.ramWait;
      int slot = address >>> 10;
      switch (slot) {
         case 0:
            // Keeps the 512-cell boot ROM fixed while 0x0200-0x03FF stays writable.
            if (address >= 512) {
               this.memory[address] = value;
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
            // A slot whose protectMap entry is set ignores stores; the map is kept by the base
            // class.
            if (!this.protectMap[slot]) {
               this.memory[address] = value;
            }
            break;
         // Stores here never reach memory: 0x7E00-0x7FFF goes to screen.writeByte and the rest
         // lands only in shadow, so the read and write views of the window can differ.
         case 31:
            if (address >= 32256) {
               this.screen.writeByte(address, value);
            } else {
               switch (address) {
                  case 31744:
                     this.shadow[address] = value;
                     this.keyInputs.forwardInput.writePortA(value);
                     return;
                  case 31745:
                     this.shadow[address] = value;
                     this.keyInputs.forwardInput.writePortB(value);
                     return;
                  case 31746:
                     this.shadow[address] = value;
                     this.keyInputs.forwardInput.writePortC(value);
                     return;
                  // The fourth address of each four-port group, here 0x7C03, goes to the device's
                  // control-word input rather than a data port.
                  case 31747:
                     this.shadow[address] = value;
                     this.keyInputs.forwardInput.writeControlWord(value);
                     return;
                  case 31748:
                     this.shadow[address] = value;
                     this.keyInputs.routeInput.writePortA(value);
                     return;
                  case 31749:
                     this.shadow[address] = value;
                     this.keyInputs.routeInput.writePortB(value);
                     return;
                  case 31750:
                     this.shadow[address] = value;
                     this.keyInputs.routeInput.writePortC(value);
                     return;
                  case 31751:
                     this.shadow[address] = value;
                     this.keyInputs.routeInput.writeControlWord(value);
                     return;
                  case 32240:
                     this.shadow[address] = value;
                     this.romSwitch.soundPpi.writePortA(value);
                     return;
                  case 32241:
                     this.shadow[address] = value;
                     this.romSwitch.soundPpi.writePortB(value);
                     return;
                  case 32242:
                     this.shadow[address] = value;
                     this.romSwitch.soundPpi.writePortC(value);
                     return;
                  case 32243:
                     this.shadow[address] = value;
                     this.romSwitch.soundPpi.writeControlWord(value);
                     return;
                  case 32248:
                     this.shadow[address] = value;
                     this.romSwitch.usart.writeData(value);
                     return;
                  case 32249:
                     this.shadow[address] = value;
                     this.romSwitch.usart.writeControl(value);
                     return;
                  // 0x7DFA and 0x7DFB have no device, so the value is only recorded.
                  case 32250:
                  case 32251:
                     this.shadow[address] = value;
                     return;
                  case 32252:
                     this.shadow[address] = value;
                     this.romSwitch.screenPpi.writePortA(value);
                     return;
                  case 32253:
                     this.shadow[address] = value;
                     this.romSwitch.screenPpi.writePortB(value);
                     return;
                  case 32254:
                     this.shadow[address] = value;
                     this.romSwitch.screenPpi.writePortC(value);
                     return;
                  case 32255:
                     this.shadow[address] = value;
                     this.romSwitch.screenPpi.writeControlWord(value);
                     return;
                  default:
                     this.shadow[address] = value;
                     return;
               }
            }
            break;
         case 32:
            if (!this.protectMap[slot]) {
               this.memory[address] = value;
            }
            break;
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
            // 0x8400-0x9FFF is written with no protectMap check.
            this.memory[address] = value;
            break;
         case 40:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
            // 0xA000-0xCFFF is checked against protectMap, then falls into the empty 0xD000-0xFFFF
            // group, which drops every store to that ROM.
            if (!this.protectMap[slot]) {
               this.memory[address] = value;
            }
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
         case 62:
         case 63:
      }

   }

   /**
    * Like beginBatch, only adds the RAM wait; endBatch adds nothing.
    */
   public final void tick() {
      this.pendingWait += this.ramWait;
   }

   protected final void beginBatch() {
      this.pendingWait += this.ramWait;
   }

   protected final void endBatch() {
   }

   /**
    * Copies length cells starting at start with no mirroring, so start + length must stay within
    * the cell array.
    */
   public final int[] getSlice(int start, int length) {
      int[] dump = Buffers.allocate(0, 65535, start, length);
      System.arraycopy(this.memory, start, dump, 0, length);
      return dump;
   }

   /**
    * Each row pairs by position with getNames; the first number is the type readValues and
    * matchBlock accept and the second is the view's size, e.g. row {9, 7168, 1} is 0x8400-0x9FFF,
    * 0x1C00 cells.
    */
   public final int[][] getTable() {
      return new int[][]{{0, 65536, 1}, {1, 65536, 1}, {2, 512, 1}, {11, 512, 1}, {4, 30720, 1}, {7, 512, 1}, {8, 512, 1}, {6, 512, 1}, {3, 1024, 1}, {9, 7168, 1}, {5, 12288, 1}, {10, 12288, 1}};
   }

   public final String[] getNames() {
      return new String[]{"COMPO BS: Current Map (Read)", "COMPO BS: Current Map (Write)", "BOOT    : ROM (0x0000-0x01FF)", "SYSTEM  : RAM (0x0200-0x03FF)", "(user)  : *** (0x0400-0x7BFF)", "TK-80BS : I/O (Read)", "TK-80BS : I/O (Write)", "TK-80BS : VRAM", "(user)  : *** (0x8000-0x83FF)", "TK-80BS : RAM (0x8400-0x9FFF)", "(user)  : *** (0xA000-0xCFFF)", "TK-80BS : ROM (0xD000-0xFFFF)"};
   }

   /**
    * Returns the view's base address and copies dest.length cells from there, so dest must be
    * sized from getTable.
    */
   public final int readValues(int[] dest, int type) {
      switch (type) {
         case 0:
         case 1:
            System.arraycopy(this.memory, 0, dest, 0, dest.length);
            // The write view overlays shadow on 0x7C00-0x7DFF, showing the last value stored to
            // each port instead of the last value read.
            if (type == 1) {
               System.arraycopy(this.shadow, 31744, dest, 31744, 512);
            }

            return 0;
         case 2:
            System.arraycopy(this.memory, 0, dest, 0, dest.length);
            return 0;
         case 3:
            System.arraycopy(this.memory, 32768, dest, 0, dest.length);
            return 32768;
         case 4:
            System.arraycopy(this.memory, 1024, dest, 0, dest.length);
            return 1024;
         case 5:
            System.arraycopy(this.memory, 40960, dest, 0, dest.length);
            return 40960;
         case 6:
            System.arraycopy(this.memory, 32256, dest, 0, dest.length);
            return 32256;
         case 7:
            System.arraycopy(this.memory, 31744, dest, 0, dest.length);
            return 31744;
         case 8:
            System.arraycopy(this.shadow, 31744, dest, 0, dest.length);
            return 31744;
         case 9:
            System.arraycopy(this.memory, 33792, dest, 0, dest.length);
            return 33792;
         case 10:
            System.arraycopy(this.memory, 53248, dest, 0, dest.length);
            return 53248;
         case 11:
            System.arraycopy(this.memory, 512, dest, 0, dest.length);
            return 512;
         // Unknown types get the fill value 165 and base 0.
         default:
            Arrays.fill(dest, 165);
            return 0;
      }
   }

   public final void writeValues(int[] src, int type) {
   }

   /**
    * Copies an edited view back to the cells; every case returns false, and the I/O views 7 and 8
    * accept nothing.
    */
   public final boolean matchBlock(int type, int[] src, int start, int len) {
      switch (type) {
         case 0:
         case 1:
            int copied = 0;
            int pos = start;
            // Each range step takes copied off len and adds it to pos; if the first call consumes
            // the 256 cells from 0x7B00 to 0x7C00 of a 1024-cell block, pos becomes 0x7C00 with
            // 768 cells left.
            if (pos < 31744) {
               copied = this.copyRange(src, pos, 31744, this.memory, pos, len);
               len -= copied;
               if (len == 0) {
                  return false;
               }

               pos += copied;
            }

            // the I/O window is skipped
            if (pos < 32256) {
               // Passing null arrays advances past the rest of the I/O window without storing;
               // continuing the example, 512 cells are skipped, leaving 256.
               copied = this.copyRange(null, pos, 32256, null, pos, len);
               len -= copied;
               if (len == 0) {
                  return false;
               }

               pos += copied;
            }

            // The remainder from 0x7E00 upward lands in memory directly, bypassing the screen and
            // the protectMap checks; in the example it fills 0x7E00-0x7EFF.
            System.arraycopy(src, pos, this.memory, pos, len);
            return false;
         case 2:
            System.arraycopy(src, start, this.memory, start, len);
            return false;
         case 3:
            System.arraycopy(src, start, this.memory, start + 32768, len);
            return false;
         case 4:
            System.arraycopy(src, start, this.memory, start + 1024, len);
            return false;
         case 5:
            System.arraycopy(src, start, this.memory, start + 40960, len);
            return false;
         case 6:
            // Stores VRAM edits in memory at 0x7E00 upward, while bus reads of that range come
            // from the screen.
            System.arraycopy(src, start, this.memory, start + 32256, len);
            return false;
         case 7:
         case 8:
            return false;
         case 9:
            System.arraycopy(src, start, this.memory, start + 33792, len);
            return false;
         case 10:
            System.arraycopy(src, start, this.memory, start + 53248, len);
            return false;
         case 11:
            System.arraycopy(src, start, this.memory, start + 512, len);
            return false;
         default:
            return false;
      }
   }
}
