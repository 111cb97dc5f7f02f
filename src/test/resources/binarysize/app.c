int counter = 7;
int buffer[64];

static inline int scale(int v)
{
	int r = v * 3;
	buffer[v & 63] = r;
	return r;
}

__attribute__((noinline)) int compute(int n)
{
	int previous = counter;
	counter = scale(n);
	return previous;
}

int main(void)
{
	return compute(buffer[1]);
}
