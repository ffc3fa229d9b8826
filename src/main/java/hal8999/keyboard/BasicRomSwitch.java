/*
 * Sets up the screen, serial and sound port plumbing for a BASIC machine variant and swaps the
 * BASIC ROM area between two images. The constructor picks the color screen when variant bit 1
 * (value 2) is set and wires the serial StatusPort behind a PortController. It also puts
 * ScreenControl and SoundControl behind their own PpiController and hands the screen one to the
 * keyboard. loadRoms must run before toggleBasic or selectBasic, because it decides whether a
 * second BASIC image exists and which one starts selected. attachPorts supplies the board that
 * both controls write to.
 */
package hal8999.keyboard;

import hal8999.emu.core.Buffers;
import hal8999.ppi.PortController;
import hal8999.ppi.PpiController;
import app.panel.MachineConfig;
import hal8999.u80.display.BasicStationScreen;
import hal8999.u80.display.BsCa01Screen;
import hal8999.u80.sound.BaseBoard;
import hal8999.util.Log;

public final class BasicRomSwitch {
   private boolean basicActive;
   private int[] basicRom;
   public ScreenControl screenControl;
   private SoundControl soundControl;
   final StatusPort serialDevice;
   public final PortController usart;
   public final PpiController screenPpi;
   public final PpiController soundPpi;

   BasicRomSwitch(MachineConfig config, int[] memory, BsKeyboard keyboard, StatusPort serial) {
      BsCa01Screen bsScreen = null;
      BasicStationScreen basicScreen;
      // Only the color variant leaves bsScreen non-null, and ScreenControl tests it before color
      // calls; the plain variant clears the second display file entry.
      if ((config.variant & 2) == 2) {
         config.borderOption = BsCa01Screen.createOption(0, config.bsCa01Color);
         basicScreen = bsScreen = new BsCa01Screen(config, memory);
      } else {
         config.displayFiles[1] = null;
         basicScreen = new BasicStationScreen(config, memory);
      }

      this.serialDevice = serial;
      this.usart = new PortController();
      this.usart.device = serial;
      this.screenControl = new ScreenControl(keyboard, basicScreen, bsScreen);
      this.screenPpi = new PpiController(this.screenControl, null);
      keyboard.setHostState(this.screenPpi);
      this.soundControl = new SoundControl();
      this.soundPpi = new PpiController(this.soundControl, null);
   }

   /**
    * Loads 4 KB images at 0xD000, 0xE000 and 0xF000. When a second BASIC image exists it is kept
    * aside, and a clear mode bit 3 selects it; otherwise mode choice 3 is removed and bit 3 is
    * forced to match whether a USR1 entry exists.
    */
   public final void loadRoms(MachineConfig config, int[] memory) {
      Buffers.loadRom("BIOS[USR1]", memory, 53248, 4096, config.entryNames[4], config.entryOffsets[4]);
      Buffers.loadRom("BIOS[BAS1]", memory, 57344, 4096, config.entryNames[5], config.entryOffsets[5]);
      if (config.entryNames[6] != null) {
         this.basicRom = new int[4096];
         Buffers.loadRom("BIOS[BAS2]", this.basicRom, 0, 4096, config.entryNames[6], config.entryOffsets[6]);
         this.basicActive = (config.modeOption.value & 8) == 0;
      } else {
         config.modeOption.removeChoice(3);
         this.basicActive = config.entryNames[4] != null;
         int value = config.modeOption.value;
         if (this.basicActive) {
            config.modeOption.select(value & -9);
         } else {
            config.modeOption.select(value | 8);
         }
      }

      Buffers.loadRom("BIOS[R_BS]", memory, 61440, 4096, config.entryNames[7], config.entryOffsets[7]);
      // without a second BASIC ROM the BASIC level is fixed
      if (this.basicRom == null) {
         Log.info("BasicStation", this.basicActive ? "L2 BASIC (FIX)" : "L1 BASIC (FIX)");
      }

   }

   /**
    * Flips between the two images and returns the now-active state; with no second image nothing
    * changes.
    */
   public final boolean toggleBasic(int[] memory, int[] defaultRom) {
      return this.applyBasic(!this.basicActive, memory, defaultRom);
   }

   /**
    * Re-applies the current choice without flipping it.
    */
   public final boolean selectBasic(int[] memory, int[] defaultRom) {
      return this.applyBasic(this.basicActive, memory, defaultRom);
   }

   /**
    * Overwrites 0xE000..0xEFFF. The second image is indexed by i & 4095, so 0xE000 reads
    * basicRom[0]. The default image is copied from defaultRom at the same addresses, so defaultRom
    * must span at least 0xF000 entries.
    */
   private boolean applyBasic(boolean basic, int[] memory, int[] defaultRom) {
      if (this.basicRom == null) {
         return this.basicActive;
      } else {
         this.basicActive = basic;
         int i;
         if (this.basicActive) {
            for(i = 57344; i < 0xf000; ++i) {
               memory[i] = this.basicRom[i & 4095];
            }
         } else {
            for(i = 57344; i < 0xf000; ++i) {
               memory[i] = defaultRom[i];
            }
         }

         Log.info("BasicStation", this.basicActive ? "L2 BASIC" : "L1 BASIC");
         return this.basicActive;
      }
   }

   /**
    * Both controls forward port writes to this board, and ScreenControl.setCursor2 uses it without
    * a check, so this must run before those writes.
    */
   public final void attachPorts(BaseBoard board) {
      this.screenControl.setTarget(board);
      this.soundControl.setTarget(board);
   }
}
