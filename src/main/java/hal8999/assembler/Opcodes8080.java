/*
 * Translates 8080 instructions, written with Zilog-style mnemonics, into machine code for the
 * Assembler base class. lookupOpcode turns a mnemonic into a small index. encodeInstruction uses
 * that index either to emit one fixed byte or to pass one of the opcode tables to matchOperands.
 * lookupOperandType reduces each operand text to the integer codes those tables hold, so a row can
 * only match when its codes equal what that method returns. Subclasses extend both the index
 * numbering and the operand codes, so existing numbers must stay stable.
 */
package hal8999.assembler;

import hal8999.util.AssemblerException;

import java.io.IOException;

/**
 * In movOpcodes the destination operand comes first, so {0x41,0,0,1} is LD B,C with B as 0 and C
 * as 1. Codes 0–7 follow the 8080 register order B, C, D, E, H, L, (HL), A, which is why the byte
 * is 0x40 + dest*8 + src: LD A,(HL) gives 0x40 + 7*8 + 6 = 0x7e. The pair 6,6 has no row, because
 * 0x76 is HALT. Rows with 0x30000 or 0x40000 stand for forms followed by a byte or word value, as
 * in 0x06 and 0x01.
 */
public class Opcodes8080 extends Assembler
{
  // Each row: opcode byte, variant flags, then the operand types as
  // returned by lookupOperandType()

  protected static final int[][] movOpcodes =
  {
    { 0x40, 0, 0, 0 },
    { 0x41, 0, 0, 1 },
    { 0x42, 0, 0, 2 },
    { 0x43, 0, 0, 3 },
    { 0x44, 0, 0, 4 },
    { 0x45, 0, 0, 5 },
    { 0x46, 0, 0, 6 },
    { 0x47, 0, 0, 7 },
    { 0x06, 0, 0, 0x30000 },
    { 0x48, 0, 1, 0 },
    { 0x49, 0, 1, 1 },
    { 0x4a, 0, 1, 2 },
    { 0x4b, 0, 1, 3 },
    { 0x4c, 0, 1, 4 },
    { 0x4d, 0, 1, 5 },
    { 0x4e, 0, 1, 6 },
    { 0x4f, 0, 1, 7 },
    { 0x0e, 0, 1, 0x30000 },
    { 0x50, 0, 2, 0 },
    { 0x51, 0, 2, 1 },
    { 0x52, 0, 2, 2 },
    { 0x53, 0, 2, 3 },
    { 0x54, 0, 2, 4 },
    { 0x55, 0, 2, 5 },
    { 0x56, 0, 2, 6 },
    { 0x57, 0, 2, 7 },
    { 0x16, 0, 2, 0x30000 },
    { 0x58, 0, 3, 0 },
    { 0x59, 0, 3, 1 },
    { 0x5a, 0, 3, 2 },
    { 0x5b, 0, 3, 3 },
    { 0x5c, 0, 3, 4 },
    { 0x5d, 0, 3, 5 },
    { 0x5e, 0, 3, 6 },
    { 0x5f, 0, 3, 7 },
    { 0x1e, 0, 3, 0x30000 },
    { 0x60, 0, 4, 0 },
    { 0x61, 0, 4, 1 },
    { 0x62, 0, 4, 2 },
    { 0x63, 0, 4, 3 },
    { 0x64, 0, 4, 4 },
    { 0x65, 0, 4, 5 },
    { 0x66, 0, 4, 6 },
    { 0x67, 0, 4, 7 },
    { 0x26, 0, 4, 0x30000 },
    { 0x68, 0, 5, 0 },
    { 0x69, 0, 5, 1 },
    { 0x6a, 0, 5, 2 },
    { 0x6b, 0, 5, 3 },
    { 0x6c, 0, 5, 4 },
    { 0x6d, 0, 5, 5 },
    { 0x6e, 0, 5, 6 },
    { 0x6f, 0, 5, 7 },
    { 0x2e, 0, 5, 0x30000 },
    { 0x70, 0, 6, 0 },
    { 0x71, 0, 6, 1 },
    { 0x72, 0, 6, 2 },
    { 0x73, 0, 6, 3 },
    { 0x74, 0, 6, 4 },
    { 0x75, 0, 6, 5 },
    { 0x77, 0, 6, 7 },
    { 0x36, 0, 6, 0x30000 },
    { 0x78, 0, 7, 0 },
    { 0x79, 0, 7, 1 },
    { 0x7a, 0, 7, 2 },
    { 0x7b, 0, 7, 3 },
    { 0x7c, 0, 7, 4 },
    { 0x7d, 0, 7, 5 },
    { 0x7e, 0, 7, 6 },
    { 0x7f, 0, 7, 7 },
    { 0x3e, 0, 7, 0x30000 },
    { 0x3a, 0, 7, 0x20000 },
    { 0x0a, 0, 7, 11 },
    { 0x1a, 0, 7, 12 },
    { 0x32, 0, 0x20000, 7 },
    { 0x02, 0, 11, 7 },
    { 0x12, 0, 12, 7 },
    { 0x01, 0, 16, 0x40000 },
    { 0x11, 0, 17, 0x40000 },
    { 0x21, 0, 18, 0x40000 },
    { 0x31, 0, 19, 0x40000 },
    { 0x2a, 0, 18, 0x20000 },
    { 0x22, 0, 0x20000, 18 },
    { 0xf9, 0, 19, 18 },
  };

  /**
   * ADD, ADC and SBC rows name A (code 7) as an explicit first operand, so they match ADD A,B
   * rather than ADD B. The last four rows pair HL (18) with a register pair for 16-bit addition,
   * e.g. ADD HL,DE matches {0x09+0x10,...} and gives 0x19.
   */
  private static final int[][] addRegOpcodes =
  {
    { 0x80, 0, 7, 0 },
    { 0x81, 0, 7, 1 },
    { 0x82, 0, 7, 2 },
    { 0x83, 0, 7, 3 },
    { 0x84, 0, 7, 4 },
    { 0x85, 0, 7, 5 },
    { 0x86, 0, 7, 6 },
    { 0x87, 0, 7, 7 },
    { 0xc6, 0, 7, 0x30000 },
    { 0x09, 0, 18, 16 },
    { 0x19, 0, 18, 17 },
    { 0x29, 0, 18, 18 },
    { 0x39, 0, 18, 19 },
  };

  private static final int[][] adcRegOpcodes =
  {
    { 0x88, 0, 7, 0 },
    { 0x89, 0, 7, 1 },
    { 0x8a, 0, 7, 2 },
    { 0x8b, 0, 7, 3 },
    { 0x8c, 0, 7, 4 },
    { 0x8d, 0, 7, 5 },
    { 0x8e, 0, 7, 6 },
    { 0x8f, 0, 7, 7 },
    { 0xce, 0, 7, 0x30000 },
  };

  /**
   * SUB, AND, XOR, OR and CP rows hold a single operand with A implied, so SUB B matches
   * {0x90,0,0} and SUB A,B has no row. This table is protected because Opcodes8085 reuses it as
   * the base of its extended SUB table.
   */
  protected static final int[][] subRegOpcodes =
  {
    { 0x90, 0, 0 },
    { 0x91, 0, 1 },
    { 0x92, 0, 2 },
    { 0x93, 0, 3 },
    { 0x94, 0, 4 },
    { 0x95, 0, 5 },
    { 0x96, 0, 6 },
    { 0x97, 0, 7 },
    { 0xd6, 0, 0x30000 },
  };

  private static final int[][] sbcRegOpcodes =
  {
    { 0x98, 0, 7, 0 },
    { 0x99, 0, 7, 1 },
    { 0x9a, 0, 7, 2 },
    { 0x9b, 0, 7, 3 },
    { 0x9c, 0, 7, 4 },
    { 0x9d, 0, 7, 5 },
    { 0x9e, 0, 7, 6 },
    { 0x9f, 0, 7, 7 },
    { 0xde, 0, 7, 0x30000 },
  };

  private static final int[][] andRegOpcodes =
  {
    { 0xa0, 0, 0 },
    { 0xa1, 0, 1 },
    { 0xa2, 0, 2 },
    { 0xa3, 0, 3 },
    { 0xa4, 0, 4 },
    { 0xa5, 0, 5 },
    { 0xa6, 0, 6 },
    { 0xa7, 0, 7 },
    { 0xe6, 0, 0x30000 },
  };

  private static final int[][] xorRegOpcodes =
  {
    { 0xa8, 0, 0 },
    { 0xa9, 0, 1 },
    { 0xaa, 0, 2 },
    { 0xab, 0, 3 },
    { 0xac, 0, 4 },
    { 0xad, 0, 5 },
    { 0xae, 0, 6 },
    { 0xaf, 0, 7 },
    { 0xee, 0, 0x30000 },
  };

  private static final int[][] orRegOpcodes =
  {
    { 0xb0, 0, 0 },
    { 0xb1, 0, 1 },
    { 0xb2, 0, 2 },
    { 0xb3, 0, 3 },
    { 0xb4, 0, 4 },
    { 0xb5, 0, 5 },
    { 0xb6, 0, 6 },
    { 0xb7, 0, 7 },
    { 0xf6, 0, 0x30000 },
  };

  private static final int[][] cpRegOpcodes =
  {
    { 0xb8, 0, 0 },
    { 0xb9, 0, 1 },
    { 0xba, 0, 2 },
    { 0xbb, 0, 3 },
    { 0xbc, 0, 4 },
    { 0xbd, 0, 5 },
    { 0xbe, 0, 6 },
    { 0xbf, 0, 7 },
    { 0xfe, 0, 0x30000 },
  };

  /**
   * Each row takes one operand: codes 0–7 select 8-bit registers and 16–19 the pairs BC, DE, HL,
   * SP, so INC HL matches {0x23,0,18} and INC (HL) matches {0x34,0,6}.
   */
  private static final int[][] incRegOpcodes =
  {
    { 0x04, 0, 0  },
    { 0x0c, 0, 1  },
    { 0x14, 0, 2  },
    { 0x1c, 0, 3  },
    { 0x24, 0, 4  },
    { 0x2c, 0, 5  },
    { 0x34, 0, 6  },
    { 0x3c, 0, 7  },
    { 0x03, 0, 16 },
    { 0x13, 0, 17 },
    { 0x23, 0, 18 },
    { 0x33, 0, 19 },
  };

  private static final int[][] decRegOpcodes =
  {
    { 0x05, 0, 0  },
    { 0x0d, 0, 1  },
    { 0x15, 0, 2  },
    { 0x1d, 0, 3  },
    { 0x25, 0, 4  },
    { 0x2d, 0, 5  },
    { 0x35, 0, 6  },
    { 0x3d, 0, 7  },
    { 0x0b, 0, 16 },
    { 0x1b, 0, 17 },
    { 0x2b, 0, 18 },
    { 0x3b, 0, 19 },
  };

  /**
   * Conditions use codes 32–39 from lookupOperandType, except carry. The register test for C runs
   * before the condition tests and returns 1, so RET C matches {0xd8,0,1} and code 35 never
   * occurs. The first row has no operand, so a bare RET matches it.
   */
  private static final int[][] retCondOpcodes =
  {
    { 0xc9, 0     },          // Unconditional return
    { 0xc0, 0, 32 },
    { 0xc8, 0, 33 },
    { 0xd0, 0, 34 },
    { 0xd8, 0, 1  },
    { 0xe0, 0, 36 },
    { 0xe8, 0, 37 },
    { 0xf0, 0, 38 },
    { 0xf8, 0, 39 },
  };

  /**
   * Conditional rows list the condition and then the 16-bit target. The last row uses register
   * code 6, so JP (HL) matches the exact text (HL) instead of an indirect memory expression. The
   * table is protected so that Opcodes8085 can append its own rows.
   */
  protected static final int[][] jumpCondOpcodes =
  {
    { 0xc3, 0, 0x40000     },          // Unconditional jump
    { 0xc2, 0, 32, 0x40000 },
    { 0xca, 0, 33, 0x40000 },
    { 0xd2, 0, 34, 0x40000 },
    { 0xda, 0, 1,  0x40000 },
    { 0xe2, 0, 36, 0x40000 },
    { 0xea, 0, 37, 0x40000 },
    { 0xf2, 0, 38, 0x40000 },
    { 0xfa, 0, 39, 0x40000 },
    { 0xe9, 0, 6           },          // jp (hl)
  };

  private static final int[][] callCondOpcodes =
  {
    { 0xcd, 0, 0x40000     },          // Unconditional call
    { 0xc4, 0, 32, 0x40000 },
    { 0xcc, 0, 33, 0x40000 },
    { 0xd4, 0, 34, 0x40000 },
    { 0xdc, 0, 1,  0x40000 },
    { 0xe4, 0, 36, 0x40000 },
    { 0xec, 0, 37, 0x40000 },
    { 0xf4, 0, 38, 0x40000 },
    { 0xfc, 0, 39, 0x40000 },
  };

  /**
   * AF (20) takes the slot that SP (19) has in the INC/DEC tables, so POP SP and PUSH SP have no
   * row.
   */
  private static final int[][] popOpcodes =
  {
    { 0xc1, 0, 16 },
    { 0xd1, 0, 17 },
    { 0xe1, 0, 18 },
    { 0xf1, 0, 20 },
  };

  private static final int[][] pushOpcodes =
  {
    { 0xc5, 0, 16 },
    { 0xd5, 0, 17 },
    { 0xe5, 0, 18 },
    { 0xf5, 0, 20 },
  };

  /**
   * A (7) is the destination and the port operand carries code 0x100000; outOpcodes reverses the
   * order for OUT.
   */
  private static final int[][] inOpcodes =
  {
    { 0xdb, 0, 7, 0x100000 },
  };

  private static final int[][] outOpcodes =
  {
    { 0xd3, 0, 0x100000, 7 },
  };

  /**
   * (SP) is code 13 and DE is 17, so EX DE,HL must be written in that order; HL,DE has no row.
   */
  private static final int[][] exOpcodes =
  {
    { 0xe3, 0, 13, 18 },          // ex (sp), hl
    { 0xeb, 0, 17, 18 },          // ex de, hl
  };

  /**
   * The operand code is 0x60000 plus the restart address, and the byte is 0xc7 plus that same
   * address: RST 18h matches 0x60018 and emits 0xc7 + 0x18 = 0xdf.
   */
  protected static final int[][] rstOpcodes =
  {
    { 0xc7, 0, 0x60000 },
    { 0xcf, 0, 0x60008 },
    { 0xd7, 0, 0x60010 },
    { 0xdf, 0, 0x60018 },
    { 0xe7, 0, 0x60020 },
    { 0xef, 0, 0x60028 },
    { 0xf7, 0, 0x60030 },
    { 0xff, 0, 0x60038 },
  };

  @Override
  public String[] getVersionInfo()
  {
    // Copies the parent's lines and appends exactly one, so each subclass level adds its own line
    // at the end of the chain.
    final String[] inherited = super.getVersionInfo();
    final String[] result = new String[inherited.length + 1];

    for(int i=0; i<inherited.length; i++)
      result[i] = inherited[i];

    result[inherited.length] = " + 8080 - ZilogMnemonic : Rev.1a";
    return result;
  }

  protected boolean encodeInstruction(int opco)
    throws AssemblerException, IOException
  {
    // Case numbers must equal those produced by lookupOpcode. Instructions without operands emit
    // one fixed byte; the others search a table whose operand codes come from lookupOperandType.
    switch(opco)
    {
    case 0:            return emitOpcode( 0x00 );           // NOP
    case 1:            return matchOperands( movOpcodes );     // LD
    case 2:            return matchOperands( addRegOpcodes );  // ADD
    case 3:            return matchOperands( adcRegOpcodes );  // ADC
    case 4:            return matchOperands( subRegOpcodes );  // SUB
    case 5:            return matchOperands( sbcRegOpcodes );  // SBC
    case 6:            return matchOperands( andRegOpcodes );  // AND
    case 7:            return matchOperands( xorRegOpcodes );  // XOR
    case 8:            return matchOperands( orRegOpcodes );   // OR
    case 9:            return matchOperands( cpRegOpcodes );   // CP
    case 10:           return matchOperands( incRegOpcodes );  // INC
    case 11:           return matchOperands( decRegOpcodes );  // DEC
    case 12:           return emitOpcode( 0x07 );           // RLCA
    case 13:           return emitOpcode( 0x0f );           // RRCA
    case 14:           return emitOpcode( 0x17 );           // RLA
    case 15:           return emitOpcode( 0x1f );           // RRA
    case 16:           return matchOperands( retCondOpcodes ); // RET
    case 17:           return matchOperands( jumpCondOpcodes );// JP
    case 18:           return matchOperands( callCondOpcodes );// CALL
    case 19:           return matchOperands( popOpcodes );     // POP
    case 20:           return matchOperands( pushOpcodes );    // PUSH
    case 21:           return matchOperands( inOpcodes );      // IN
    case 22:           return matchOperands( outOpcodes );     // OUT
    case 23:           return emitOpcode( 0x27 );           // DAA
    case 24:           return emitOpcode( 0x2f );           // CPL
    case 25:           return emitOpcode( 0x37 );           // SCF
    case 26:           return emitOpcode( 0x3f );           // CCF
    case 27:           return matchOperands( exOpcodes );      // EX
    case 28:           return emitOpcode( 0x76 );           // HALT
    case 29:           return emitOpcode( 0xf3 );           // DI
    case 30:           return emitOpcode( 0xfb );           // EI
    case 31:           return matchOperands( rstOpcodes );     // RST
    }

    // Any index without a case, including -1, yields false. Opcodes8085 falls back on this method
    // for every index it does not handle itself.
    return false;
  }

  /**
   * Compares with equals, so the mnemonic must already be upper case. Unknown names return -1,
   * which lets Opcodes8085 go on to its own names.
   */
  protected int lookupOpcode(final String mnemo)
  {
    if ( mnemo.equals( "NOP" ) )
      return 0;

    if ( mnemo.equals( "LD" ) )
      return 1;

    if ( mnemo.equals( "ADD" ) )
      return 2;

    if ( mnemo.equals( "ADC" ) )
      return 3;

    if ( mnemo.equals( "SUB" ) )
      return 4;

    if ( mnemo.equals( "SBC" ) )
      return 5;

    if ( mnemo.equals( "AND" ) )
      return 6;

    if ( mnemo.equals( "XOR" ) )
      return 7;

    if ( mnemo.equals( "OR" ) )
      return 8;

    if ( mnemo.equals( "CP" ) )
      return 9;

    if ( mnemo.equals( "INC" ) )
      return 10;

    if ( mnemo.equals( "DEC" ) )
      return 11;

    if ( mnemo.equals( "RLCA" ) )
      return 12;

    if ( mnemo.equals( "RRCA" ) )
      return 13;

    if ( mnemo.equals( "RLA" ) )
      return 14;

    if ( mnemo.equals( "RRA" ) )
      return 15;

    if ( mnemo.equals( "RET" ) )
      return 16;

    if ( mnemo.equals( "JP" ) )
      return 17;

    if ( mnemo.equals( "CALL" ) )
      return 18;

    if ( mnemo.equals( "POP" ) )
      return 19;

    if ( mnemo.equals( "PUSH" ) )
      return 20;

    if ( mnemo.equals( "IN" ) )
      return 21;

    if ( mnemo.equals( "OUT" ) )
      return 22;

    if ( mnemo.equals( "DAA" ) )
      return 23;

    if ( mnemo.equals( "CPL" ) )
      return 24;

    if ( mnemo.equals( "SCF" ) )
      return 25;

    if ( mnemo.equals( "CCF" ) )
      return 26;

    if ( mnemo.equals( "EX" ) )
      return 27;

    if ( mnemo.equals( "HALT" ) )
      return 28;

    if ( mnemo.equals( "DI" ) )
      return 29;

    if ( mnemo.equals( "EI" ) )
      return 30;

    if ( mnemo.equals( "RST" ) )
      return 31;

    return -1;
  }

  protected int lookupOperandType(final String opnd)
    throws AssemblerException
  {
    // Only the comparisons use the upper-cased copy. The substring for indirect operands is cut
    // from opnd, so the inner expression keeps its original case.
    final String operand = opnd.toUpperCase();

    // Registers

    if ( operand.equals( "B" ) )
      return 0;

    if ( operand.equals( "C" ) )
      return 1;

    if ( operand.equals( "D" ) )
      return 2;

    if ( operand.equals( "E" ) )
      return 3;

    if ( operand.equals( "H" ) )
      return 4;

    if ( operand.equals( "L" ) )
      return 5;

    // (HL) is matched as an exact string and becomes register code 6, so it never reaches the
    // general bracket test below.
    if ( operand.equals( "(HL)" ) )
      return 6;

    if ( operand.equals( "A" ) )
      return 7;

    // The bracketed register pairs are likewise caught here as fixed text, before any bracket
    // scanning.
    if ( operand.equals( "(BC)" ) )
      return 11;

    if ( operand.equals( "(DE)" ) )
      return 12;

    if ( operand.equals( "(SP)" ) )
      return 13;

    if ( operand.equals( "(C)" ) )
      return 15;

    // Register pairs use 16–19 in the order of the 16-bit opcodes; AF (20) is accepted only by the
    // push and pop tables.
    if ( operand.equals( "BC" ) )
      return 16;

    if ( operand.equals( "DE" ) )
      return 17;

    if ( operand.equals( "HL" ) )
      return 18;

    if ( operand.equals( "SP" ) )
      return 19;

    if ( operand.equals( "AF" ) )
      return 20;

    // Conditions

    if ( operand.equals( "NZ" ) )
      return 32;

    // Z is tested only after the register names. C therefore never reaches this block, which is
    // why carry uses code 1 in the condition tables.
    if ( operand.equals( "Z" ) )
      return 33;

    if ( operand.equals( "NC" ) )
      return 34;

    if ( operand.equals( "PO" ) )
      return 36;

    if ( operand.equals( "PE" ) )
      return 37;

    if ( operand.equals( "P" ) )
      return 38;

    if ( operand.equals( "M" ) )
      return 39;

    // Memory references

    boolean indirect = false;
    {
      // charAt(0) needs a non-empty operand. Text that does not start with '(' skips the scan and
      // becomes a plain expression.
      char ch = operand.charAt( 0 );

      if ( ch == '(' )
      {
        // l counts the brackets still open. The scan starts after the first '(' with l at 1, and
        // it stops at the ')' that brings l back from 1.
        int l = 1;      // "Level" in case of nested brackets
        int i = 1;
        final int numChars = operand.length();

        scan:
        while (i<numChars)
        {
          switch( ch = operand.charAt( i++ ) )
          {
          case '(':
            l++;
            break;
          case ')':
            // Examples: (X+1) closes at its last char, so the inner text is X+1. (A)+(B) closes
            // with i at 3 of 7, so it stays a plain expression. ((X)) rises to l=2, drops back to
            // 1, and then closes at the end, making it indirect with inner text (X).
            if (l==1)
            {
              // The opening bracket is closed here; indirect only if it ends the operand
              indirect = (i==numChars);
              break scan;
            }
            l--;
            break;
          }
        }
      }
    }

    // Text whose first bracket never closes, such as (X, leaves indirect false and falls through
    // to 0x10000. An indirect operand has its outer brackets removed and is coded with 0x20000.
    if ( indirect )
      return encodeOperand( opnd.substring( 1, operand.length()-1 ),
                          0x20000 );
    
    // Default : plain expression

    return 0x10000;
  }
}
