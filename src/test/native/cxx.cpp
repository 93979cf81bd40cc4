// A C++ program for the tests: overloads in a namespace, and an inline function that is both
// inlined and emitted on its own.
namespace ns
{
    int twice(int x) { return 2 * x; }
    int twice(double x) { return (int)(2 * x); }
}

inline int square(int x) { return x * x; }

int (*volatile keep)(int) = square;

int main(int argc, char **)
{
    return ns::twice(argc) + ns::twice(1.5) + square(argc) + keep(argc);
}
