/*
 * An unchecked exception that carries only a detail message.
 */
package trashcan.exception;

public class SimpleTrashException extends RuntimeException
{
	public SimpleTrashException(String detailMessage)
	{
		super(detailMessage);
	}
}
