/*
 * Provides "/ft phasing status" and "/ft phasing reset" as asynchronous admin commands; the Kind
 * given to the constructor decides which one an instance is. On each run, the words after
 * "phasing" in the raw input go to PhaseAdmin.parse. The request it returns decides what is sent
 * back in yellow: the reset result, each line of the status report, or the usage text.
 */
package com.talnerex.forgottentemple.commands.subcommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.talnerex.forgottentemple.phasing.PhaseAdmin;

import java.awt.Color;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * {@code /ft phasing ...} - the admin surface for the Goblin Lab's progress. Two subcommands
 * ({@code status}, {@code reset}) plus a usage fallback, all funnelled through {@link PhaseAdmin}.
 * Permission: {@code forgottentemple.admin}.
 */
public class PhasingAdminSubcommand extends AbstractAsyncCommand {

	/**
	 * Each constant supplies the command word and help text to the constructor, one command
	 * instance per constant.
	 */
	public enum Kind {
		RESET("reset", "Clear one player's Goblin Lab progress: /ft phasing reset <player name|uuid>"),
		STATUS("status", "List Goblin Lab progress: /ft phasing status [player]");

		private final String word;
		private final String description;

		Kind(String word, String description) {
			this.word = word;
			this.description = description;
		}
	}

	private static final Color YELLOW = new Color(0xFF, 0xFF, 0x55);

	private static final String USAGE = "Usage: /ft phasing reset <player name|uuid> (clears that "
			+ "player's Goblin Lab progress only, not merchant stock or memories) | "
			+ "/ft phasing status [player]";

	public PhasingAdminSubcommand(Kind kind) {
		super(kind.word, kind.description);
		setAllowsExtraArguments(true);
		requirePermission("forgottentemple.admin");
	}

	@Override
	@Nonnull
	protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
		// Words are taken after "phasing", not after the subcommand, so the subcommand word
		// reaches PhaseAdmin.parse too; "/ft phasing reset Bob" gives ["reset", "Bob"].
		PhaseAdmin.Request request = PhaseAdmin.parse(wordsAfter(ctx.getInputString(), "phasing"));
		switch (request.kind()) {
			case RESET -> ctx.sendMessage(Message.raw(PhaseAdmin.reset(request.arg())).color(YELLOW));
			case STATUS -> {
				for (String line : PhaseAdmin.status(request.arg())) {
					ctx.sendMessage(Message.raw(line).color(YELLOW));
				}
			}
			case USAGE -> ctx.sendMessage(Message.raw(USAGE).color(YELLOW));
			default -> {}
		}
		// All work finishes before this point, so an already-completed future is returned.
		return CompletableFuture.completedFuture(null);
	}

	/**
	 * Everything after the first standalone {@code command} word in {@code input}, case-insensitive
	 * on the command word and whitespace-tolerant.
	 */
	static String[] wordsAfter(String input, String command) {
		// The input is trimmed and split on runs of whitespace, so "  phasing   status " becomes
		// ["phasing", "status"]. The first token equal to the command word (ignoring case) marks
		// the start, so "phasingx" does not match. If no token matches, an empty array is
		// returned.
		String[] tokens = input.trim().split("\\s+");
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].equalsIgnoreCase(command)) {
				return Arrays.copyOfRange(tokens, i + 1, tokens.length);
			}
		}
		return new String[0];
	}
}
