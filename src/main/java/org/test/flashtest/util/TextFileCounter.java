package org.test.flashtest.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 파일내에 문자 개수와 라인수를 구한다.
 * 
 *
 */
public class TextFileCounter {
	/**
	 * 문자개수와 라인수를 구한다.
	 * <br/>기본적으로 bufferSize는 Reader의 기본 설정을 따른다.
	 * 
	 * @param in_sourceFile 처리할 파일
	 * @param in_Cancle 작업 중지 플레그
	 * @param in_Output int [0] - line count, [1] - character count
	 */
	public void countLinesAndChars( File in_sourceFile, AtomicBoolean in_Cancle, int[] in_Output ) {

		FileReader srcStream = null;

		int aLineCharCount = 0;
		int aLineCount = 0;
		
		try {			
			srcStream = new FileReader(in_sourceFile);
			
			String line = "";
			
			LineNumberReader aLineReader = new LineNumberReader(srcStream);
			while( ( line = aLineReader.readLine() ) != null )
			{		
				// The cancel flag is checked before counting, so a line read at cancellation is
				// left out of the totals.
				if( in_Cancle.get() )
					break;

				++aLineCount;
				
				// The default delimiters are space, tab, newline, carriage return and form feed.
				// Only non-whitespace characters are counted, so "ab  c d" adds 4.
				StringTokenizer aTokQuote = new StringTokenizer( line );					
				while( aTokQuote.hasMoreElements() )
				{
					aLineCharCount += aTokQuote.nextToken().length();					 
				}
			}
					
			aLineReader.close();
		}
		catch(Exception e) {
			ErrorLogger.logException(e);;
		}
		finally{
			// Closing the LineNumberReader already closed this stream. This second close covers
			// the paths where an exception skipped that call.
			if(srcStream!=null)
				try {
					srcStream.close();
				} catch (IOException e) {
					ErrorLogger.logException(e);;
				}
		}

		// counts gathered so far are reported even after an error
		in_Output[0] = aLineCount;
		// in_Output needs at least two elements.
		in_Output[1] = aLineCharCount;
	}
}
