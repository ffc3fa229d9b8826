/*
 * Adds the 8085's extra instructions on top of the 8080 set. They can be written as their own
 * mnemonics such as DSUB or LDHI, or as Zilog-style forms of existing ones such as LD DE,HL+n or
 * SUB BC. Each override handles its own additions first and otherwise defers to Opcodes8080.
 * lookupOpcode numbers new mnemonics 32–45 after the base 0–31, and lookupOperandType adds NX/X/V
 * and HL+n/SP+n. encodeInstruction swaps in combined tables for LD, SUB, JP and RST, whose
 * extension rows carry 0x08 in the flag column where base rows carry 0.
 */
package hal8999.assembler;

import hal8999.util.AssemblerException;

import java.io.IOException;

public final class Opcodes8085 extends Opcodes8080
{
  /**
   * Joins the base LD table with rows reached only through the new operand codes. LD DE,HL+n and
   * LD DE,SP+n use the 0x140000 and 0x150000 codes built by lookupOperandType, while LD (DE),HL
   * and LD HL,(DE) give 0xd9 and 0xed.
   */
  private static final int[][][] hlMovOpcodes =
  {
    movOpcodes,
    {
      { 0x28, 0x08, 17, 0x140000 },
      { 0x28, 0x0a, 17, 18       },
      { 0x38, 0x08, 17, 0x150000 },
      { 0x38, 0x0a, 17, 19       },
      { 0xd9, 0x08, 12, 18       },
      { 0xed, 0x08, 18, 12       },
    },
  };

  /**
   * SUB BC (code 16) is the Zilog-style spelling of DSUB and yields its byte 0x08.
   */
  private static final int[][][] subExtOpcodes =
  {
    subRegOpcodes,
    {
      { 0x08, 0x08, 16 },
    },
  };

  /**
   * Codes 40 and 41 are the NX/NX5 and X/X5 conditions returned by lookupOperandType.
   */
  private static final int[][][] jumpExtOpcodes =
  {
    jumpCondOpcodes,
    {
      { 0xdd, 0x08, 40, 0x40000 },
      { 0xfd, 0x08, 41, 0x40000 },
    },
  };

  /**
   * 0x2a is 42, the code lookupOperandType gives for V, so RST V emits 0xcb just as RSTV does.
   */
  private static final int[][][] rstExtOpcodes =
  {
    rstOpcodes,
    {
      { 0xcb, 0x08, 0x2a }, // RSTV
    },
  };

  /**
   * SRA HL and RL DE are alternative spellings of ARHL (0x10) and RDEL (0x18) and produce the same
   * bytes.
   */
  private static final int[][] sraExtOpcodes =
  {
    { 0x10, 0x08, 18 },
  };

  private static final int[][] rlExtOpcodes =
  {
    { 0x18, 0x08, 17 },
  };

  private static final int[][] ldhiOpcodes =
  {
    { 0x28, 0x08, 0x30000 },
  };

  private static final int[][] ldsiOpcodes =
  {
    { 0x38, 0x08, 0x30000 },
  };

  private static final int[][] jnx5Opcodes =
  {
    { 0xdd, 0x08, 0x40000 },
  };

  private static final int[][] jx5Opcodes =
  {
    { 0xfd, 0x08, 0x40000 },
  };


  @Override
  public final String[] getVersionInfo()
  {
    final String[] inherited = super.getVersionInfo();
    final String[] result = new String[inherited.length + 1];

    for(int i=0; i<inherited.length; i++)
      result[i] = inherited[i];

    result[inherited.length] = " + 8085 - ZilogMnemonic : Rev.1a";
    return result;
  }


  @Override
  protected final boolean encodeInstruction(final int opco)
    throws AssemblerException, IOException
  {
    // Cases 1, 4, 17 and 31 intercept base mnemonics so that their tables include the extension
    // rows. Cases 32–45 are the new mnemonics, and every other index goes to the 8080 switch.
    switch(opco)
    {
    case 1:   // LD
      return matchOperandForms( hlMovOpcodes );
    case 4:   // SUB
      return matchOperandForms( subExtOpcodes );
    case 17:  // JP
      return matchOperandForms( jumpExtOpcodes );
    case 31:  // RST
      return matchOperandForms( rstExtOpcodes );
    case 32:  // RIM
      return emitOpcode( 0x20 );
    case 33:  // SIM
      return emitOpcode( 0x30 );
    case 34:  // DSUB
      return emitMarkedOpcode( 0x08, true );
    case 35:  // ARHL
      return emitMarkedOpcode( 0x10, true );
    case 36:  // RDEL
      return emitMarkedOpcode( 0x18, true );
    case 37:  // LDHI
      return matchOperands( ldhiOpcodes );
    case 38:  // LDSI
      return matchOperands( ldsiOpcodes );
    case 39:  // SHLX
      return emitMarkedOpcode( 0xd9, true ); // (DE) <- HL
    case 40:  // LHLX
      return emitMarkedOpcode( 0xed, true ); // HL <- (DE)
    case 41:  // JNX5
      return matchOperands( jnx5Opcodes );
    case 42:  // JX5
      return matchOperands( jx5Opcodes );
    case 43:  // RSTV
      return emitMarkedOpcode( 0xcb, true );
    case 44:  // SRA
      return matchOperands( sraExtOpcodes );
    case 45:  // RL
      return matchOperands( rlExtOpcodes );
    }

    return super.encodeInstruction( opco );
  }

  @Override
  protected final int lookupOpcode(final String mnemo)
  {
    // The base names are tried first. New names are checked only when the base returns -1, so the
    // numbers 32–45 must not collide with base indexes.
    final int opcode = super.lookupOpcode( mnemo );

    if ( opcode >= 0 )
      return opcode;

    if ( mnemo.equals( "SRA" ) )
      return 44;

    if ( mnemo.equals( "RL" ) )
      return 45;

    if ( mnemo.equals( "RIM" ) )
      return 32;

    if ( mnemo.equals( "SIM" ) )
      return 33;

    if ( mnemo.equals( "DSUB" ) )
      return 34;

    if ( mnemo.equals( "ARHL" ) )
      return 35;

    if ( mnemo.equals( "RDEL" ) )
      return 36;

    if ( mnemo.equals( "LDHI" ) )
      return 37;

    if ( mnemo.equals( "LDSI" ) )
      return 38;

    if ( mnemo.equals( "SHLX" ) )
      return 39;

    if ( mnemo.equals( "LHLX" ) )
      return 40;

    if ( mnemo.equals( "JNX5" ) )
      return 41;

    if ( mnemo.equals( "JX5" ) )
      return 42;

    if ( mnemo.equals( "RSTV" ) )
      return 43;

    return -1;
  }

  @Override
  protected final int lookupOperandType(final String opnd)
    throws AssemblerException
  {
    final String operand = opnd.toUpperCase();

    // Checked before the base lookup, which has none of these names.
    if ( operand.equals( "NX" ) || operand.equals( "NX5" ) )
      return 40;

    if ( operand.equals( "X" ) || operand.equals( "X5" ) )
      return 41;

    if ( operand.equals( "V" ) )
      return 42;

    // HL+n / SP+n style operands
    if ( operand.startsWith( "HL" ) && isIndexedOperand( operand ) )
      return encodeOperand( opnd.substring( 2 ), 0x140000 );

    // The text after HL or SP, including its sign, goes to encodeOperand: HL+5 passes "+5" and HL
    // - 3 passes " - 3". Plain HL or SP fails isIndexedOperand and reaches the base lookup as 18
    // or 19.
    if ( operand.startsWith( "SP" ) && isIndexedOperand( operand ) )
      return encodeOperand( opnd.substring( 2 ), 0x150000 );

    return super.lookupOperandType( opnd );
  }

  /**
   * Skips blanks and tabs after the two-letter prefix and reports whether the first other
   * character is + or -. HLX gives false, and so does a string with nothing but blanks after the
   * prefix.
   */
  private static boolean isIndexedOperand(final String s)
  {
    final int len = s.length();

    for(int i=2; i<len; i++)
    {
      final char c;

      if (  (c = s.charAt( i )) != ' '
         && c != '\t' )
      {
        if (  c == '+'
           || c == '-' )
          return true;
        else
          return false;
      }
    }

    return false;
  }
}
