/* Code and constants in ROM; .ramfunc and .data run from RAM but load from ROM; .far lies past
   a branch's reach. */
ENTRY(arm_func)
MEMORY
{
    ROM (rx) : ORIGIN = 0x8000, LENGTH = 64K
    RAM (rwx) : ORIGIN = 0x20000000, LENGTH = 64K
    FAR (rx) : ORIGIN = 0x4000000, LENGTH = 64K
}
SECTIONS
{
    .text : { *(.text) } > ROM
    .rodata : { *(.rodata) } > ROM
    .ramfunc : { *(.ramfunc) } > RAM AT > ROM
    .data : { *(.data) } > RAM AT > ROM
    .far : { *(.far) } > FAR
}
