@ Blinks the LED of a NUCLEO-F401RE (PA5). Built into Debug/ with:
@   arm-none-eabi-as -mcpu=cortex-m4 -mthumb -o blinky.o blinky.S
@   arm-none-eabi-ld -Ttext=0x08000000 -o Debug/blinky.elf blinky.o
@ ("Debug/blinky slow.elf": the same with --defsym DELAY=0x400000 given to the assembler).
	.syntax unified
	.thumb
	.ifndef DELAY
	.equ DELAY, 0x100000
	.endif
	.word 0x20018000		@ initial stack pointer
	.word reset + 1			@ reset handler (Thumb)
	.thumb_func
reset:
	ldr r0, =0x40023830		@ RCC_AHB1ENR: clock GPIOA
	movs r1, #1
	str r1, [r0]
	ldr r0, =0x40020000		@ GPIOA_MODER: PA5 as output
	ldr r1, =0x0400
	str r1, [r0]
	movs r2, #0x20
toggle:
	ldr r1, [r0, #0x14]		@ GPIOA_ODR ^= PA5
	eors r1, r2
	str r1, [r0, #0x14]
	ldr r3, =DELAY
wait:
	subs r3, #1
	bne wait
	b toggle
