#!/usr/bin/env python3
"""Writes the game's data files into this folder (see the README's data section for the formats):
i (tables), l (texts), p (palette), g0 (the fixed images: plain colour placeholders) and the files
of the packs: <slot>_<NAME>_0.0 (images), _0.1 (texts), _0.2 (int sections)."""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))


def M(n):
    """Script marker n: the int 0xFF000000 | n."""
    return n - 16777216


def key(code):
    """A MicroEmulator key code as the game stores it."""
    return code + 204


UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT, CLEAR, POINTER = -1, -2, -3, -4, -5, -6, -7, -8, 47
DIGIT = {d: 48 + d for d in range(10)}
# The one palette of the placeholder images (RGB565), and its colour indexes.
PALETTE = [0xFFFF, 0xF800, 0x07E0, 0x001F, 0xFFE0, 0x07FF, 0xF81F, 0x8410, 0x4208]
WHITE, RED, GREEN, BLUE, YELLOW, CYAN, MAGENTA, GREY, DARK = range(1, 10)

# ---------------------------------------------------------------------------------------------
# Fixed texts: group 0 holds ids 0..199; ids 200..333 belong to the packs.
TEXTS = {
    1: 'OK', 2: 'Yes', 3: 'No', 6: 'Please wait', 8: 'OK', 9: 'Cancel',
    10: '%1? ',  # confirmation title: %1 = the command's label; its last character is dropped
    12: 'Back', 14: 'Exit', 15: 'Menu', 25: 'Loading',
    28: 'About', 29: 'How to play',
    30: 'Arrows move, fire selects, the right soft key goes back. Tap to select.',
    32: 'Note', 34: 'Press back to return.',
    37: 'Rating', 38: 'Keep practising.', 39: 'Outstanding work!', 40: 'Well done.', 41: 'Not bad.',
    64: 'Version 1.0',
    71: 'New item', 72: 'Item', 79: 'Tasks', 80: 'Evidence', 81: 'Clue', 82: 'No items', 83: 'Use',
    84: 'Narrator', 85: 'Note', 86: 'Ask', 87: 'Press', 88: 'Calm', 89: 'Show item', 90: 'Interrogation',
    91: 'Get the truth out of the suspect.',
    92: 'As I said:',  # put before a reply the suspect already gave (interrogation)
    93: 'Questions', 94: 'Goal', 95: 'Progress',
    96: 'Episode 8: The Last Case',
    100: 'Main menu', 101: 'Paused', 102: 'About', 103: 'Options', 104: 'Result', 105: 'Help',
    110: 'Continue', 111: 'New game', 112: 'Options', 113: 'Help', 114: 'About', 115: 'Quit',
    116: 'Vibration', 117: 'Resume', 118: 'Continue the saved game', 119: 'Hints', 120: 'Reset progress',
    130: 'A detective game for phones.',
    131: 'Search the rooms, question the suspects and solve the puzzles to close the case.',
}
GROUP0_END = 200

# ---------------------------------------------------------------------------------------------
# Packs: slot -> (first text id, text count, first image id, image count, files: 0 int sections,
# 1 images, 2 texts). Pack texts have ids 200..333; pack images 65536 + index.
PACKS = {
    1: (200, 20, 120, 20, [0, 1, 2]),  # 1_EPISODE8: the episode script, the items' texts and images
    10: (220, 80, 0, 100, [0, 1, 2]),  # 10_EPISODE8_SCENE<n>
    11: (300, 34, 100, 20, [0, 2]),  # 11_R
}
R_TEXTS = {300: 'Detective', 301: 'Suspect', 325: 'A case opens.'}
# Characters of the dialogues: id -> (portrait sprite, name text).
CHARACTERS = {1: (65536 + 0, 300), 2: (65536 + 1, 301)}
PORTRAITS = {65536 + 0: (60, 90, BLUE), 65536 + 1: (60, 90, RED)}


def scene_dialogue(next_scene):
    """A dialogue scene (gameState 1): the detective (left) questions the suspect (right)."""
    background = 65536 + 2
    script = [0, next_scene, 0, 0]  # no preloads, no chunks
    # background: colour 0, image 65538 centred (65535), size from the image (-1), no frames
    script += [M(18), 0, background, 65535, 65535, -1, -1, 0, M(19)]
    # the dialogue: M(4) entries M(5)
    script += [M(4)]
    script += [M(13), 0]  # system line (text 84), no portrait on its side yet: a centred box
    script += [M(8), 1, 0]  # left portrait: character 1, the detective
    script += [M(10), 3, 220]  # text line: n = 3 = left speaker (bit 0), 1 variant (n >> 1)
    script += [M(9), 2, 0]  # right portrait: character 2, the suspect
    script += [M(10), 2, 221]  # right speaker, 1 variant
    script += [M(11), 5, 222, 223]  # left speaker, 2 variants (one at random), second box style
    script += [M(15), 0]  # grid panel on behind the right portrait
    script += [M(12), 2, 224]  # right speaker, third box style; too long for one box: two pages
    script += [M(16)]  # grid panel off
    script += [M(10), 3, 225]  # left speaker; no sentence end or comma to cut at: the box scrolls
    script += [M(14), 0]  # system line (text 85) on the right side: under the suspect's name
    script += [M(10), 2, 226]  # right speaker, the last line
    script += [M(5)]
    # task rows and evidence: none
    script += [M(130), M(131), M(215), M(216)]
    texts = {
        220: 'Good evening. I hear there was a theft.',
        221: 'Yes. Come in, detective.',
        222: 'Where were you last night?',
        223: 'Tell me where you were last night.',
        224: 'At home. I went to bed early. The storm kept me awake, so I read until two. '
             'Then I slept until the maid woke me at eight.',
        225: 'Strange then that the maid saw your car leave the house at midnight and come back '
             'an hour later with its lights off and a wet roof',
        226: 'I have nothing more to say.',
    }
    images = dict(PORTRAITS)
    images[background] = (240, 298, DARK)  # covers the whole play area, so every frame is repainted
    return script, texts, images


def scene_puzzle(next_scene):
    """A piece puzzle (gameState 8): four pieces of a torn photo on a 240x180 board. Piece 0 lies
    on the board from the start; the other three wait in the tray, each turned at random. A tap on
    a tray piece turns it a quarter; a drag (or fire, arrows, fire) carries it to the board, where
    it snaps when unturned, near its spot and next to a placed piece; a wrong drop costs 1 % of the
    rating and runs the wrong-drop script. When all are placed the closing script runs and the
    scene ends (next_scene)."""
    board, pieces = 65536 + 10, [65536 + 11, 65536 + 12, 65536 + 13, 65536 + 14]
    script = [0, next_scene, 0, 0]  # unused, next scene, no preloads, no chunks
    # the board: background block [M(18), foreground, background image, centre x, centre y,
    # width, height, no frames, M(19)]; the pieces' spots are offsets from the board's centre
    script += [M(18), 0, board, 65535, 65535, 240, 180, 0, M(19)]
    # the puzzle: [M(160), piece placed at start (-1 = random), tray caption, zoom mode 0 (one
    # image per piece)], the link colours [M(80) 0xRRGGBB ... M(81)] (with them each piece shows
    # lines towards its neighbours, turned with the piece), the scripts [M(6) M(4)... M(5) ... M(7)]:
    # 0 = intro, 1 = solved (closing), 2 = wrong drop; then the pieces [M(162) per piece: image,
    # x, y (offset of its spot from the board's centre), script on placing (-1 none), script on
    # a wrong drop, link count, the linked pieces..., M(163)], M(161)
    script += [M(160), 0, 220, 0,
               M(80), 0xFFFFFF, 0xFF8000, 0x00FFFF, 0xFF00FF, M(81),
               M(6),
               M(4), M(11), 2, 221, M(5),  # script 0: intro
               M(4), M(11), 2, 222, M(5),  # script 1: solved
               M(4), M(11), 2, 223, M(5),  # script 2: a wrong drop
               M(7),
               M(162),
               pieces[0], -25, -25, -1, 2, 2, 1, 2,  # top left, links to top right and bottom left
               pieces[1], 25, -25, -1, 2, 2, 0, 3,  # top right
               pieces[2], -25, 25, -1, 2, 2, 0, 3,  # bottom left
               pieces[3], 25, 25, -1, 2, 2, 1, 2,  # bottom right
               M(163), M(161)]
    # task rows: [id, state 0 = open, label, 0, 0, 0]; the solved puzzle completes task 0
    script += [M(130), 0, 0, 224, 0, 0, 0, M(131)]
    # evidence: none
    script += [M(215), M(216)]
    texts = {
        220: 'Tap a piece to turn it. Drag it onto the photo.',
        221: "The victim's photo was torn into four pieces. Put it back together.",
        222: 'The photo is whole again: the butler stands at the door.',
        223: 'That piece does not fit there.',
        224: 'Restore the torn photo',
    }
    images = {board: (240, 180, GREY), pieces[0]: (30, 30, RED), pieces[1]: (30, 30, GREEN),
              pieces[2]: (30, 30, BLUE), pieces[3]: (30, 30, YELLOW)}
    return script, texts, images


def lens_path(sid, mode, limit, keyframes, hold_at=4095, hold=(0, 0)):
    """A path of the segment list M(200): [M(202), id, mode (0 stop at the end, 1 loop, 2 back and
    forth), keyframe count, position 0, limit (the last time, in ms), keyframe held | 0, hold time
    rolled in [low, high), keyframes..., M(203)]. A keyframe is [M(204), time, (sprite, x, y)...,
    M(205)]; its first point is where the parts on this path are measured from. The code reads
    neither M(202) nor M(204)."""
    words = [M(202), sid, mode, len(keyframes), 0, limit, hold_at, hold[0], hold[1]]
    for time, points in keyframes:
        words += [M(204), time]
        for point in points:
            words += list(point)
        words += [M(205)]
    return words + [M(203)]


def scene_lens(next_scene):
    """The lens mini-game (gameState 7): through a long camera lens the detective watches a street
    wider than the screen; the player moves the view and photographs the thief and his car when they
    are inside the central circle."""
    bg, lens, cat, man, bag, car = (65536 + k for k in range(2, 8))
    images = dict(PORTRAITS)
    images.update({bg: (480, 420, GREY),  # the street
                   lens: (160, 160, 0),  # the lens: a see-through window, black around it
                   cat: (16, 12, YELLOW), man: (16, 36, RED), bag: (10, 10, MAGENTA), car: (48, 20, GREEN)})
    texts = {
        220: 'The long lens covers the whole street. The thief is out there somewhere, and his car too.',
        221: 'Move the view with the arrows or by dragging. Tap a target inside the circle, or press fire.',
        222: 'Photograph the thief and his car.',
        223: 'Nothing worth a picture there.',
        224: 'Just a stray cat.',
        225: 'Got him: the man with the bag. That is our thief.',
        226: 'The getaway car, number plate and all.',
    }

    def say(*ids):
        """A dialogue: the detective's portrait on the left, then his lines (n = 3: left, 1 text)."""
        words = [M(4), M(8), 1, 0]
        for t in ids:
            words += [M(10), 3, t]
        return words + [M(5)]

    script = [0, next_scene, 0, 0]  # unused, next scene, no preloads, no chunks
    # The street: M(18), fill colour, background sprite, centre x, y (65535 = the middle), width and
    # height (-1 = the sprite's), no shapes, M(19).
    script += [M(18), 0x202020, bg, 65535, 65535, -1, -1, 0, M(19)]
    # The paths (segment ids 400-510 are dropped when the scene ends).
    script += [M(200)]
    script += lens_path(400, 0, 0, [(0, [(-1, 0, 0)])])  # nothing: the part that only holds the miss comment
    script += lens_path(401, 2, 7000, [(0, [(cat, 120, 300)]), (7000, [(cat, 330, 300)])])  # a cat, back and forth
    # the thief walks right, stops 3-5 s, walks back, again and again
    script += lens_path(402, 1, 12000, [(0, [(man, 70, 230), (bag, 84, 248)]), (6000, [(man, 390, 230), (bag, 404, 248)]),
                                      (12000, [(man, 70, 230), (bag, 84, 248)])], hold_at=1, hold=(3000, 5000))
    script += lens_path(403, 2, 16000, [(0, [(car, 380, 320)]), (16000, [(car, 60, 320)])])  # his car, slowly
    script += [M(201)]
    # The lens: M(150), unused, target parts left, lens image, circle width and height,
    # options from M(6) to M(7) (option 0 the intro; M(4) M(5) = none), parts from M(152) to M(153),
    # M(151). A part: path id, kind (1 = target), option played when it is hit, rect x/y from the
    # path's point, rect width and height (0 = no rect), path time range where it counts (-1 -1 = always).
    script += [M(150), 0, 3, lens, 120, 120]
    script += [M(6)] + say(220, 221) + say(223) + say(224) + say(225) + say(226) + [M(7)]
    script += [M(152),
               400, 0, 1, 0, 0, 0, 0, -1, -1,  # part 0: its option is the comment on a shot that finds nothing
               401, 0, 2, 0, 0, 16, 12, -1, -1,  # the cat: a comment
               402, 1, 3, 0, 0, 16, 36, -1, -1,  # the thief, body and bag: one target, two parts
               402, 1, 3, 14, 18, 10, 10, -1, -1,
               403, 1, 4, 0, 0, 48, 20, -1, -1,  # the car
               M(153), M(151)]
    # Tasks: row 0 (id, state 0 open, text, no conditions), marked done when the last target is hit.
    script += [M(130), 0, 0, 222, 0, 0, 0, M(131)]
    script += [M(215), M(216)]  # no evidence
    return script, texts, images


# Items (the inventory, record nciInv): the episode script's block M(45) ... M(46) holds 5 ints per
# item: id, state (low 5 bits: 0 = not owned, 1 = owned), name text, description text, image.
# Their texts are episode texts (slot 1, ids 200..219), their images episode images (65536 + 120..139),
# so they stay loaded in every scene. Ids: room 1-9, interrogation 10-19, others 20+.
ITEMS = [
    # the room's items
    [1, 0, 200, 201, 65536 + 120],  # brass key: picked up in the study, opens the cabinet
    [2, 0, 202, 203, 65536 + 121],  # torch without a battery: in the desk drawer (close-up)
    [3, 0, 204, 205, 65536 + 122],  # battery: on the floor
    [4, 0, 206, 207, 65536 + 123],  # working torch: the torch combined with the battery
    # the interrogation's items, found in the room (the footprint, the cigarette end)
    [11, 0, 210, 211, 65536 + 125],  # umbrella: evidence that proves nothing
    [10, 0, 208, 209, 65536 + 124],  # gallery ticket: the evidence that breaks the suspect
]
EPISODE_TEXTS = {
    200: 'Brass key', 201: 'A small brass key. It was lying under the desk.',
    202: 'Torch', 203: 'An old torch. Its battery is missing.',
    204: 'Battery', 205: 'A battery. It looks new.',
    206: 'Working torch', 207: 'The torch with its new battery. It shines brightly.',
    208: 'Gallery ticket', 209: 'A ticket for last night, found under the broken window.',
    210: 'Umbrella', 211: 'A black umbrella. It was not raining.',
}
EPISODE_IMAGES = {
    65536 + 120: (16, 8, YELLOW), 65536 + 121: (8, 20, GREY), 65536 + 122: (8, 14, GREEN),
    65536 + 123: (8, 20, WHITE), 65536 + 124: (24, 16, YELLOW), 65536 + 125: (12, 28, GREY),
}


def scene_room(next_scene):
    """The hidden-object room (gameState 2): the study. Returns (script 65541, texts, images)."""
    texts = {
        220: 'The study. Search it for clues.',  # intro
        221: 'That does not help here.',  # a wrong item, or a wrong pair
        222: 'Nothing more to see there.',  # an examined spot again
        223: 'A muddy footprint by the window, and a ticket under it.',
        224: 'A cigarette end and a black umbrella. Someone waited here.',
        225: 'A small brass key lies under the desk.',
        226: 'The cabinet is locked.',
        227: 'The key fits. Inside the cabinet lies a letter.',
        228: 'An old torch lies in the drawer.',
        229: 'A battery on the floor.',
        230: 'The battery fits. The torch works now.',
        231: 'This corner is too dark to see anything.',
        232: 'In the torchlight, a torn photograph in the corner.',
        233: 'That is all the study can tell. Time to move on.',
        # task rows
        240: 'Search the study (%1)', 241: 'Open the locked cabinet', 242: 'Light up the dark corner',
        # evidence
        250: 'Muddy footprint', 251: 'Cigarette end', 252: "The victim's letter", 253: 'Torn photograph',
    }
    BG, FOOT, BUTT, KEY, CABINET, DRAWER, DRAWER_VIEW, TORCH, BATTERY, CORNER = (65536 + k for k in range(10, 20))
    images = {
        BG: (240, 283, GREY), FOOT: (30, 14, RED), BUTT: (12, 8, WHITE), KEY: (16, 8, YELLOW),
        CABINET: (60, 80, BLUE), DRAWER: (60, 30, MAGENTA), DRAWER_VIEW: (200, 150, CYAN),
        TORCH: (40, 16, GREY), BATTERY: (8, 14, GREEN), CORNER: (50, 50, DARK),
    }

    def say(*text_ids):
        """A script (label): M(4), one text entry per line (right side, one variant, no portrait), M(5)."""
        out = [M(4)]
        for t in text_ids:
            out += [M(10), 2, t]
        return out + [M(5)]

    # The scripts, in label order: an entry names its scripts by label number (index of its M(4)).
    (L_INTRO, L_WRONG, L_AGAIN, L_FOOT, L_BUTT, L_KEY, L_LOCKED, L_OPENED, L_TORCH, L_BATTERY, L_COMBINED,
     L_DARK, L_LIT, L_END) = range(14)
    scripts = [say(220), say(221), say(222), say(223), say(224), say(225), say(226), say(227), say(228),
               say(229), say(230), say(231), say(232), say(233)]
    # task rows (M(130)) and evidence ids (M(215))
    T_SEARCH, T_CABINET, T_CORNER = 1, 2, 3
    E_FOOT, E_BUTT, E_LETTER, E_PHOTO = 1, 2, 3, 4

    def entry(kind, x, y, w, h, found_script, other_script, needs_evidence, task, evidence, gain, needs_item,
              image, extra=()):
        """An object: M(22) and its words (word 5/6 = its scripts: done / not yet; 7 = evidence it waits
        for; 8 = task row it completes; 9 = evidence it reveals; 10 = item it gives; 11 = item it takes;
        12 = image; then per kind: 0 found flag, 3 close-up image)."""
        return [M(22), kind, x, y, w, h, found_script, other_script, needs_evidence, task, evidence, gain,
                needs_item, image] + list(extra)

    room = [
        # room header: M(20), script at start, script at the end, script for a wrong item, (unused),
        # script for a spot already done, start delay
        M(20), L_INTRO, L_END, L_WRONG, -1, L_AGAIN, 0,
        # the scripts: M(6), labels, M(7)
        M(6)] + sum(scripts, []) + [M(7),
        # the item pairs that combine: M(32), count, (item, item, item made, script) each
        M(32), 1, 2, 3, 4, L_COMBINED,
        # objects to find (kind 0: word 13 = found): the footprint and the cigarette end reveal evidence
        # and give the interrogation's items, the ticket (10) and the umbrella (11)
        ] + entry(0, 30, 200, 30, 14, L_FOOT, L_FOOT, -1, -1, E_FOOT, 10, -1, FOOT, [0]) + [M(23)] +         entry(0, 200, 150, 12, 8, L_BUTT, L_BUTT, -1, -1, E_BUTT, 11, -1, BUTT, [0]) + [M(23)] + [
        # an item to pick up (kind 1: its image goes when taken): the key gives item 1
        ] + entry(1, 110, 245, 16, 8, L_KEY, L_KEY, -1, -1, -1, 1, -1, KEY) + [M(23)] + [
        # a spot that takes an item (kind 0 with word 11): the cabinet takes the key (M(35) 1: the key is
        # used up), completes task 2 and reveals the letter; without the key it is locked
        ] + entry(0, 160, 30, 60, 80, L_OPENED, L_LOCKED, -1, T_CABINET, E_LETTER, -1, 1, CABINET, [0]) +         [M(35), 1, M(23)] + [
        # a close-up (kind 3: word 13 = the close-up image); the torch inside it (its child, placed in
        # the close-up) gives item 2
        ] + entry(3, 20, 110, 60, 30, -1, -1, -1, -1, -1, -1, -1, DRAWER, [DRAWER_VIEW]) +         entry(1, 80, 60, 40, 16, L_TORCH, L_TORCH, -1, -1, -1, 2, -1, TORCH) + [M(23), M(23)] + [
        # the battery: an item to pick up (item 3); the torch and the battery combine (M(32) above)
        ] + entry(1, 190, 235, 8, 14, L_BATTERY, L_BATTERY, -1, -1, -1, 3, -1, BATTERY) + [M(23)] + [
        # the dark corner takes the working torch (item 4): completes task 3, reveals the photograph
        ] + entry(0, 15, 20, 50, 50, L_LIT, L_DARK, -1, T_CORNER, E_PHOTO, -1, 4, CORNER, [0]) + [M(23)] + [
        M(21)]
    script = [0, next_scene, 0, 0,
              # background: M(18), fill colour, image, centre x, y, width, height (-1: the image's), 0 shapes
              M(18), 0, BG, 65535, 65535, -1, -1, 0, M(19)] + room + [
        # task rows: id, state (0 open, 1 done, 2 not yet shown), text, counts of three lists (rows
        # that unlock it, evidence that unlocks it, evidence that completes it), the lists
        M(130),
        T_SEARCH, 0, 240, 0, 0, 4, E_FOOT, E_BUTT, E_LETTER, E_PHOTO,
        T_CABINET, 0, 241, 0, 0, 0,
        T_CORNER, 2, 242, 1, 0, 0, T_CABINET,
        M(131),
        # evidence: id, state (0 not found, 1 found), text
        M(215), E_FOOT, 0, 250, E_BUTT, 0, 251, E_LETTER, 0, 252, E_PHOTO, 0, 253, M(216)]
    return script, texts, images


def scene_interrogation(next_scene):
    """An interrogation (gameState 4): the detective (left) questions Mr Grey (right). Nodes 1..5,
    start 1, target 5: Ask / Press / Calm move between nodes; at node 3 only the gallery ticket,
    shown with the fourth button, moves on (that is where the hint points). Node 100 answers
    whatever a node has no answer for. Every node has a way toward the target (a button, or an
    item in it or in node 100): at a node without one the hint finds no item and, with the strip
    open, fails on item -1."""
    DETECTIVE, SUSPECT = 1, 2

    def say(*lines):
        """A dialog body M(4) ... M(5): the two portraits (a dialog restored from nciDia starts with
        none), then lines (side, text id); side 'L' = detective, 'R' = suspect."""
        body = [M(4), M(8), DETECTIVE, 0, M(9), SUSPECT, 0]
        for side, text in lines:
            body += [M(10), 3 if side == 'L' else 2, text]  # n: low bit = left speaker, n >> 1 = 1 variant
        return body + [M(5)]

    ASK, PRESS, CALM = M(54), M(56), M(58)  # buttons 0-2 (texts 86-88)

    def act(action, step, *lines):
        """A button's reply: action, node step, dialog."""
        return [action, step] + say(*lines)

    def show(item, step, keep, *lines):
        """The reply to an item shown with button 3 (text 89): M(60), step, item (-1 = any other),
        flag (non-zero: the item leaves the inventory), dialog."""
        return [M(60), step, item, 0 if keep else 1] + say(*lines)

    def node(number, *actions):
        """A node: M(52), its word (node number; the seen flags go in its upper bits), actions, M(53)."""
        out = [M(52), number]
        for a in actions:
            out += a
        return out + [M(53)]

    texts = {
        # intro
        220: 'Mr Grey, a painting was stolen from the gallery last night.',
        221: 'And what has that to do with me?',
        # node 1
        222: 'Where were you last night at nine?', 223: 'Walking my dog in the park.',
        224: 'You are lying!', 225: 'I am not! Ask anyone.',
        226: 'Take your time, Mr Grey.', 227: 'There is nothing to think about.',
        # node 2
        228: 'Which park?', 229: 'The one by the river.',
        230: 'The river park was closed last night.', 231: 'Well... I went to town instead.',
        232: 'Relax. Let us start again.', 233: 'Good. As I said, the park.',
        # node 3
        234: 'What did you do in town?', 235: 'Nothing. I looked at shop windows.',
        236: 'You were at the gallery!', 237: 'Prove it!',
        238: 'I believe you, Mr Grey.', 239: 'Then may I go?',
        240: 'This ticket was found under the broken window.',
        241: 'All right! I was at the gallery. But I took nothing!',
        # node 4
        242: 'Who was with you?', 243: 'My brother. He has the painting.',
        244: 'Who took the painting?', 245: 'I will not say another word.',
        246: 'Calm down. Nobody blames you yet.', 247: 'I was only walking in the park...',
        # node 100: the answers for any node
        248: 'What does that prove?',
        249: 'Let us talk about something else.', 250: 'As you wish.',
        # the task
        251: 'Get the truth out of Mr Grey.',
        # items 10 and 11
    }
    images = dict(PORTRAITS)
    images[65536 + 2] = (240, 298, DARK)  # the interrogation room
    script = [0, next_scene, 0, 0]  # unused, next scene, no preloads, no chunks
    # M(18) background: colour 0, image 65536+2, centred (65535), its own size (-1), no frames
    script += [M(18), 0, 65536 + 2, 65535, 65535, -1, -1, 0, M(19)]
    # M(50) interrogation: start node 1, target node 5
    script += [M(50), 1, 5]
    # header: the intro dialog, with the portraits: left the detective, right the suspect
    script += say(('L', 220), ('R', 221))
    # the nodes, from the first M(52) to M(51)
    script += node(1,
                   act(ASK, 1, ('L', 222), ('R', 223)),
                   act(PRESS, 0, ('L', 224), ('R', 225)),
                   act(CALM, 0, ('L', 226), ('R', 227)))
    script += node(2,
                   act(ASK, 0, ('L', 228), ('R', 229)),
                   act(PRESS, 1, ('L', 230), ('R', 231)),
                   act(CALM, -1, ('L', 232), ('R', 233)))
    script += node(3,
                   act(ASK, 0, ('L', 234), ('R', 235)),
                   act(PRESS, 0, ('L', 236), ('R', 237)),
                   act(CALM, 0, ('L', 238), ('R', 239)),
                   show(10, 1, True, ('L', 240), ('R', 241)))
    script += node(4,
                   act(ASK, 1, ('L', 242), ('R', 243)),
                   act(PRESS, 0, ('L', 244), ('R', 245)),
                   act(CALM, -2, ('L', 246), ('R', 247)))
    script += node(100,
                   show(-1, 0, True, ('R', 248)),
                   act(ASK, 0, ('L', 249), ('R', 250)),
                   act(PRESS, 0, ('L', 249), ('R', 250)),
                   act(CALM, 0, ('L', 249), ('R', 250)))
    script += [M(51)]
    # M(305): the clues owned from the scene start (granted if not owned yet: a start with no nciInv)
    script += [M(305), 2, 10, 11]
    # M(130) task rows: [id, state, text, 0, 0, 0]; row 0 is completed when the target node is reached
    script += [M(130), 0, 0, 251, 0, 0, 0, M(131)]
    # M(215) evidence: none
    script += [M(215), M(216)]
    return script, texts, images


# The episode's scenes, in order: (script 65541, texts, images).
SCENES = [
    scene_dialogue(2),
    scene_room(3),
    scene_interrogation(4),
    scene_puzzle(5),
    scene_lens(6),
]

# ---------------------------------------------------------------------------------------------
# Menu screens: kind 0 = list [0, title, n, commands...]; kind 1 = message [1, title, 1, text].
SCREENS = {
    0: [0, 100, 7, 0, 1, 2, 3, 4, 26, 5],  # main menu
    2: [0, 101, 4, 7, 2, 3, 5],  # in-game menu
    3: [1, 102, 1, 130],  # about (the code appends text 64)
    4: [0, 103, 2, 6, 15],  # options: vibration, hints
    5: [0, 104, 0],  # episode result: the code adds its quote, verdict and rating
    7: [1, 105, 1, 131],  # help
}
# Commands: [kind, value, 2 = hidden, label]. Kind 1 opens screen value; 2/3 act (value 1 = ask
# first); 4 toggles option byte value.
COMMANDS = {
    0: [3, 0, 0, 110],  # continue
    1: [3, 0, 0, 111],  # new game: episode 8
    2: [1, 4, 0, 112], 3: [1, 7, 0, 113], 4: [1, 3, 0, 114],
    5: [2, 1, 0, 115],  # quit, confirmed
    6: [4, 0, 0, 116],  # vibration
    7: [2, 0, 0, 117],  # resume
    10: [2, 0, 2, 2], 11: [2, 0, 2, 3],  # the confirmation's yes and no
    12: [3, 0, 2, 111],  # start episode 8
    13: [3, 1, 2, 118],  # episode 8 again: continue (yes) or start over (no)
    15: [4, 6, 0, 119],  # hints
    26: [3, 1, 0, 120],  # reset progress, confirmed
}

# ---------------------------------------------------------------------------------------------
# Fixed images (section 0): sprite id -> (width, height, colour index, transforms of its variants).
SPRITES = [
    (10, 10, RED, []),  # 0 close icon
    (13, 13, WHITE, []), (13, 13, GREEN, []), (13, 13, RED, []),  # 1-3 check box, on, off
    (6, 6, GREY, [4]), (6, 6, GREY, []), (10, 10, WHITE, []),  # 4-6 slider caps, middle, knob
    (16, 15, DARK, []),  # 7 footer tile
    (20, 20, BLUE, []), (20, 20, CYAN, []), (20, 20, YELLOW, []), (20, 20, GREEN, []), (20, 20, MAGENTA, []),  # 8-12
    (35, 29, GREY, []), (35, 29, WHITE, []),  # 13-14 buttons
    (3, 8, GREY, []), (12, 12, YELLOW, []),  # 15 scroll track, 16 cursor
    (16, 16, BLUE, []), (16, 16, BLUE, []), (16, 16, BLUE, []), (16, 16, BLUE, []),
    (16, 16, BLUE, []), (16, 16, BLUE, []), (16, 16, BLUE, []),  # 17-23
    (16, 16, YELLOW, [1, 3, 2]),  # 24 hint hand; the last variant must not transpose
]


def s16(v):
    return struct.pack('>h', v)


def s32(v):
    return struct.pack('>i', v)


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def palette_rows(rows):
    out = bytes([len(rows)])
    for row in rows:
        out += bytes([len(row) + 1]) + b''.join(struct.pack('>H', c) for c in row)
    return out


def write(name, data):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)


def build():
    short = [0] * 310
    ints = [0] * 218
    groups = {
        0: [UP, DIGIT[2]], 2: [DOWN, DIGIT[8]], 4: [LEFT, DIGIT[4]], 6: [RIGHT, DIGIT[6]],  # 131072..131078
        8: [UP, DIGIT[2]], 10: [DOWN, DIGIT[8]], 12: [LEFT, DIGIT[4]], 14: [RIGHT, DIGIT[6]],  # cursor
        16: [FIRE, DIGIT[5], FIRE],  # 196624 select
        19: [SOFT_LEFT, SOFT_LEFT],  # 131091 first button
        21: [SOFT_RIGHT, CLEAR, SOFT_RIGHT],  # 196629 back
        24: [UP, DIGIT[2]], 26: [DOWN, DIGIT[8]],  # 131096 / 131098 scroll text
        28: [FIRE],  # sent once at the end of loading: it is a start key
        37: [FIRE, DIGIT[5], SOFT_LEFT, SOFT_RIGHT, POINTER],  # 327717 start keys
    }
    for at, codes in groups.items():
        for k, c in enumerate(codes):
            short[at + k] = key(c)
    # text groups 0..6, then image sections 0..3, then the sprite map
    short[46:54] = [0, GROUP0_END, GROUP0_END, GROUP0_END, GROUP0_END, GROUP0_END, GROUP0_END, GROUP0_END]
    image = 0
    sprite_image = []
    for w, h, colour, variants in SPRITES:
        sprite_image.append(image)
        image += 1 + len(variants)
    short[53:57] = [0, image, image, image]
    short[57:82] = sprite_image
    # screens: records from 113, bases at 184 + screen
    records = []
    for s in range(14):
        rec = SCREENS.get(s, SCREENS[3])
        short[184 + s] = len(records)
        records += rec
    assert len(records) <= 71
    short[113:113 + len(records)] = records
    for c in range(28):
        short[198 + 4 * c:202 + 4 * c] = COMMANDS.get(c, [0, 0, 2, 0])
    # ints: text group offsets in l, then the packs' flags: 124 + 4 * slot + (0 sections, 1 images, 2 texts)
    # the packs: slot -> first text id and count, first image and count, and which files it has
    for slot, (text0, texts, image0, images, files) in PACKS.items():
        ints[68 + slot], ints[82 + slot], ints[96 + slot], ints[110 + slot] = text0, texts, image0, images
        for k in files:
            ints[124 + 4 * slot + k] = 1
    l_data = b''.join(utf(TEXTS.get(i, '')) for i in range(GROUP0_END))
    write('i', bytes(36) + b''.join(s16(v) for v in short) + b''.join(s32(v) for v in ints))
    write('l', l_data)
    write('p', palette_rows([PALETTE]))
    g0 = b''
    for w, h, colour, variants in SPRITES:
        g0 += struct.pack('>HHB', w, h, 0) + bytes([colour]) * (w * h) + bytes([len(variants)]) + bytes(v & 255 for v in variants)
    write('g0', g0)
    # pack "R" (slot 11): the chunk run at every episode start, the preload map, the progress table
    # (four ints per episode: [0] its title text - 95) and the characters
    progress = []
    for episode in range(14):
        progress += [96 - 95 if episode == 8 else 0, 0, 0, -1]
    chars = []
    for cid, (portrait, name) in CHARACTERS.items():
        chars += [cid, 0, portrait, name]
    write('11_R_0.2', section(65542, [M(18), 0, -1, 0, 0, 240, 298, 0, M(19)]) + section(65543, [-1])
          + section(65544, progress) + section(65545, chars))
    write('11_R_0.1', pack_texts(R_TEXTS))
    # episode 8 (slot 1): the episode script: last scene, then nothing to parse
    write('1_EPISODE8_0.2', section(65537, [0, len(SCENES), M(45)] + sum(ITEMS, []) + [M(46), M(221)]))
    write('1_EPISODE8_0.1', pack_texts(EPISODE_TEXTS))
    write('1_EPISODE8_0.0', pack_images(EPISODE_IMAGES))
    # the scenes (slot 10): script 65541, texts, images
    for n, (script, texts, images) in enumerate(SCENES, 1):
        name = '10_EPISODE8_SCENE%d_0.' % n
        write(name + '2', section(65541, script))
        write(name + '1', pack_texts(texts))
        write(name + '0', pack_images(images))


def pack_texts(texts):
    ids = sorted(texts)
    return s32(len(ids)) + b''.join(s32(i) for i in ids) + b''.join(utf(texts[i]) for i in ids)


def pack_images(images):
    """images: sprite id -> (width, height, colour index); plain indexed placeholders."""
    ids = sorted(images)
    head = s32(len(ids)) + b''.join(s32(i) for i in ids) + bytes(len(ids))
    head += b''.join(s32(images[i][0]) for i in ids) + b''.join(s32(images[i][1]) for i in ids)
    pal = palette_rows([PALETTE])
    offset = len(head) + 4 * len(ids) + len(pal)
    head += b''.join(s32(offset) for i in ids) + pal
    return head + b''.join(bytes([images[i][2]]) * (images[i][0] * images[i][1]) for i in ids)


def section(sid, values):
    return s32(sid) + s32(len(values)) + b''.join(s32(v) for v in values)


if __name__ == '__main__':
    build()
