/* A C program for the tests: functions, a static one, variables and a string. */
const char greeting[] = "hello, symbols";
int counter = 3;

int scale(int x);

static int add(int a, int b)
{
    return a + b;
}

int main(void)
{
    counter = add(counter, scale(4));
    return greeting[0] == 'h' ? 0 : counter;
}
