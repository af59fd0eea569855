// Stand-in for Google Play's task API (obfuscated names): a task's success listener.
package i2;

public interface e_2<T>
{
    void c(T result);
}
