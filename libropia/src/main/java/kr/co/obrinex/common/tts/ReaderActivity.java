package kr.co.obrinex.common.tts;

/**
 * Holds no fields or methods and extends no Android class.
 */
public class ReaderActivity
{
}
