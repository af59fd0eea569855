// Stand-in for Google Play's task API (obfuscated names): a task's complete listener.
package i2;

public interface c_2<T>
{
    void a(d_2<T> task);
}
