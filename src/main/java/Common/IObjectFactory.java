/*
 * Makes a new object for ObjectPool when none is free.
 */
package Common;

public interface IObjectFactory<T>
{
	T Create();
}
