/*
 * An unchecked exception that carries an ErrorType, whose only value is ALREADY_EXIST, and a
 * detail string kept apart from its message.
 */
package trashcan.exception;

public class TrashOperationException extends RuntimeException
{
		public enum ErrorType
		{
			ALREADY_EXIST
		}
		
		private ErrorType type;
		private String detail;
		
		public TrashOperationException(ErrorType type, String message, String detail)
		{
			super(message);
			this.type = type;
			this.detail = detail;
		}
		
		public ErrorType getType()
		{
			return type;
		}
		
		public String getDetail()
		{
			return detail;
		}
		
}
