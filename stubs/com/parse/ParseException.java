// Stand-in for Parse's exception type.
package com.parse;

public class ParseException extends Exception
{
}
