package hal8999.keyboard;

import hal8999.emu.core.Buffers;
import hal8999.ppi.PortController;
import hal8999.ppi.PpiController;
import app.panel.MachineConfig;
import hal8999.u80.display.BasicStationScreen;
import hal8999.u80.display.BsCa01Screen;
import hal8999.u80.sound.BaseBoard;
import hal8999.util.ChoiceOption;
import hal8999.util.Log;

public final class BasicRomSwitch {
   private boolean basicActive;
   private int[] basicRom;
   public ScreenControl portA;
   private SoundControl portB;
   final StatusPort serialDevice;
   public final PortController ioBus;
   public final PpiController portAHandle;
   public final PpiController portBHandle;

   BasicRomSwitch(MachineConfig config, int[] memory, BsKeyboard bus, StatusPort serial) {
      BsCa01Screen bsScreen = null;
      BasicStationScreen basicScreen;
      if ((config.variant & 2) == 2) {
         config.borderOption = BsCa01Screen.createOption(0, config.optionIndex);
         basicScreen = bsScreen = new BsCa01Screen(config, memory);
      } else {
         config.displayFiles[1] = null;
         basicScreen = new BasicStationScreen(config, memory);
      }

      this.serialDevice = serial;
      this.ioBus = new PortController();
      this.ioBus.device = serial;
      this.portA = new ScreenControl(bus, basicScreen, bsScreen);
      this.portAHandle = new PpiController(this.portA, null);
      bus.setHostState(this.portAHandle);
      this.portB = new SoundControl();
      this.portBHandle = new PpiController(this.portB, null);
   }

   public final void loadRoms(MachineConfig config, int[] memory) {
      Buffers.loadRom("BIOS[USR1]", memory, 53248, 4096, config.entryNames[4], config.entryOffsets[4]);
      Buffers.loadRom("BIOS[BAS1]", memory, 57344, 4096, config.entryNames[5], config.entryOffsets[5]);
      if (config.entryNames[6] != null) {
         this.basicRom = new int[4096];
         Buffers.loadRom("BIOS[BAS2]", this.basicRom, 0, 4096, config.entryNames[6], config.entryOffsets[6]);
         ChoiceOption portOption;
         this.basicActive = ((portOption = config.portOption).value & 8) == 0;
      } else {
         config.portOption.removeChoice(3);
         this.basicActive = config.entryNames[4] != null;
         ChoiceOption portOption;
         int value = (portOption = config.portOption).value;
         if (this.basicActive) {
            config.portOption.select(value & -9);
         } else {
            config.portOption.select(value | 8);
         }
      }

      Buffers.loadRom("BIOS[R_BS]", memory, 61440, 4096, config.entryNames[7], config.entryOffsets[7]);
      // without a second BASIC ROM the BASIC level is fixed
      if (this.basicRom == null) {
         Log.info("BasicStation", this.basicActive ? "L2 BASIC (FIX)" : "L1 BASIC (FIX)");
      }

   }

   public final boolean toggleBasic(int[] memory, int[] defaultRom) {
      return this.applyBasic(!this.basicActive, memory, defaultRom);
   }

   public final boolean selectBasic(int[] memory, int[] defaultRom) {
      return this.applyBasic(this.basicActive, memory, defaultRom);
   }

   private boolean applyBasic(boolean basic, int[] memory, int[] defaultRom) {
      if (this.basicRom == null) {
         return this.basicActive;
      } else {
         this.basicActive = basic;
         int i;
         if (this.basicActive) {
            for(i = 57344; i < '\uf000'; ++i) {
               memory[i] = this.basicRom[i & 4095];
            }
         } else {
            for(i = 57344; i < '\uf000'; ++i) {
               memory[i] = defaultRom[i];
            }
         }

         Log.info("BasicStation", this.basicActive ? "L2 BASIC" : "L1 BASIC");
         return this.basicActive;
      }
   }

   public final void attachPorts(BaseBoard board) {
      this.portA.setTarget(board);
      this.portB.setTarget(board);
   }
}
