/*
 * Holds the slot id and slot UUID that are sent with each verification request.
 */
package ru.pelraro.games.juggernaut.market_billing;

/**
 * 
 * Data class containing game specific information about the slot and user who plays the game as a player
 *
 */
public class SlotDesc
{
	public String slotId;
	
	public String slotUUID;
}
