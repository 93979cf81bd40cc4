/* A compilation unit whose name says "Library", for the library flag. */
int scale(int x)
{
    return 3 * x;
}
