/*
 * Checked exception type with no fields or methods of its own.
 */
package cz.briretia.simple.tasks;

public final class TasksException extends Exception
{
}
