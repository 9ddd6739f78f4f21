package net.rim.compress;

/**
 * Class used for setting YK encode options in an output stream.
 * @see net.rim.compress.YKOutputStream#setEncodeOption(YKEncodeOption)
 */
public final class YKEncodeOption
{

    /** Option for specifying the maximum amount of memory which may be
     * allocated by the encoder at once. */
    public static final int YK_OPT_MAXMEM = 0;

    /** Option for controlling the encoder's grammar mode.  If set to either
     * YK_GMODE_RESET or YK_GMODE_STATIC, then gramar interrupts will occur
     * automatically.  If set to YK_GMODE_PROMPT then grammar interrupts
     * will occur only when isGrammarInterrupt() on the output stream
     * returns true.
     * @see net.rim.compress.YKOutputStream#isGrammarInterrupt()
     */
    public static final int YK_OPT_GMODE = 1;

    /** Grammar resets are disabled */
    public static final int YK_GMODE_STATIC = 1;

    /** Grammar interrupts occur only when isGrammarInterrupt() on the
     * output stream returns true. */
    public static final int YK_GMODE_PROMPT = 2;

    /** Grammar interrupts occur automatically when memory is low, without
     * notification */
    public static final int YK_GMODE_RESET = 0;


    /** Set a YKEncode option
     * @param option The option to set.
     * @param value The value to set the option to.
     */
    public YKEncodeOption(int option, int value)
    {
	// Both values are stored as given, with no range check. YKOutputStream.setEncodeOption hands
	// them to the encoder unchanged.
	m_nOption = option;
	m_nValue = value;
    }

    
    /** Get the option for which this object was constructed.
     * @return The option.
     */
    public int getOption()
    {
	return m_nOption;
    }

    
    /** Get the value for which this object was constructed.
     * @return The value.
     */
    public int getValue()
    {
	return m_nValue;
    }

    
    /**
     * The object never changes after construction. Option ids and mode values share a number space
     * (YK_OPT_GMODE and YK_GMODE_STATIC are both 1), so m_nValue means something only together
     * with m_nOption.
     */
    private int m_nOption;
    private int m_nValue;

}
