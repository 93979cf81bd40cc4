@ ARM code for the tests: ARM, Thumb and data runs, labels, a function with no size, a long
@ branch that the linker routes through a veneer, and code that runs from RAM but loads from ROM.
    .syntax unified
    .cpu arm7tdmi
    .text
$entry:
arm_start:
    .global arm_func
    .type arm_func, %function
arm_func:
    mov r0, #1
    bl far_func
    bx lr
    .size arm_func, .-arm_func
    nop
    nop

    .thumb
    .global thumb_func
    .type thumb_func, %function
    .thumb_func
thumb_func:
    movs r0, #2
    bx lr
    .size thumb_func, .-thumb_func
    .align 2
pool:
    .word 0x12345678

    .arm
    .global unfinished
    .type unfinished, %function
unfinished:
    mov r0, #3
_Z5labelv:
    bx lr

    .section .rodata, "a"
message:
    .asciz "ARM says hi"
    .align 1
wide:
    .hword 'O', 'K', 0

    .section .ramfunc, "ax"
    .global ram_func
    .type ram_func, %function
ram_func:
    mov r0, #4
    bx lr
    .size ram_func, .-ram_func

    .data
    .global table
    .type table, %object
table:
    .word 1, 2, 3
    .size table, .-table

    .section .far, "ax"
    .global far_func
    .type far_func, %function
far_func:
    bx lr
    .size far_func, .-far_func
