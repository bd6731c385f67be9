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
    132: 'The case is closed.',
}
GROUP0_END = 200

# ---------------------------------------------------------------------------------------------
# Packs: slot -> (first text id, text count, first image id, image count, files: 0 int sections,
# 1 images, 2 texts). Pack texts have ids 200..333; pack images 65536 + index.
PACKS = {
    1: (200, 20, 0, 0, [0]),  # 1_EPISODE8
    10: (220, 80, 0, 100, [0, 1, 2]),  # 10_EPISODE8_SCENE<n>
    11: (300, 34, 100, 20, [0, 2]),  # 11_R
}
R_TEXTS = {300: 'Detective', 301: 'Suspect', 325: 'A case opens.'}
# Characters of the dialogues: id -> (portrait sprite, name text).
CHARACTERS = {1: (65536 + 0, 300), 2: (65536 + 1, 301)}
PORTRAITS = {65536 + 0: (60, 90, BLUE), 65536 + 1: (60, 90, RED)}

# Items (the inventory, record nciInv): the episode script's M(45) ... M(46) block, 5 ints an item:
# [id, state (low 5 bits: 0 not owned, 1 owned), name text, description text, image sprite].
# Ids: room 1-9, interrogation 10-19, others 20+. An item's texts and image are those of the scene
# that shows it.
ITEMS = {}
# Interrogation items (ids 10-19): texts 290-293 and images 65536+10, 65536+11 of the
# interrogation scene.
ITEMS.update({
    10: [10, 0, 290, 291, 65536 + 10],  # gallery ticket: the evidence that breaks the suspect
    11: [11, 0, 292, 293, 65536 + 11],  # umbrella: evidence that proves nothing
})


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
        290: 'Gallery ticket', 291: 'A ticket for last night, found under the broken window.',
        292: 'Umbrella', 293: 'A black umbrella. It was not raining.',
    }
    images = dict(PORTRAITS)
    images[65536 + 10] = (24, 16, YELLOW)  # gallery ticket
    images[65536 + 11] = (12, 28, GREY)  # umbrella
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
    # M(305): the clues owned from the scene start (granted if not owned yet)
    script += [M(305), 2, 10, 11]
    # M(130) task rows: [id, state, text, 0, 0, 0]; row 0 is completed when the target node is reached
    script += [M(130), 0, 0, 251, 0, 0, 0, M(131)]
    # M(215) evidence: none
    script += [M(215), M(216)]
    return script, texts, images


# The episode's scenes, in order: (script 65541, texts, images).
SCENES = [
    scene_interrogation(3),
    ([0, 2, 0, 0, M(4), M(8), 1, 0, M(11), 2, 220, M(10), 2, 221, M(5), M(130), M(131), M(215), M(216)],
     {220: 'Good evening. I hear there was a theft.', 221: 'Yes. Come in, detective.'}, dict(PORTRAITS)),
]

# ---------------------------------------------------------------------------------------------
# Menu screens: kind 0 = list [0, title, n, commands...]; kind 1 = message [1, title, 1, text].
SCREENS = {
    0: [0, 100, 7, 0, 1, 2, 3, 4, 26, 5],  # main menu
    2: [0, 101, 4, 7, 2, 3, 5],  # in-game menu
    3: [1, 102, 1, 130],  # about (the code appends text 64)
    4: [0, 103, 2, 6, 15],  # options: vibration, hints
    5: [1, 104, 1, 132],  # episode result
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
    # episode 8 (slot 1): the episode script: last scene, M(221) (skipped), the item table M(45) ... M(46)
    write('1_EPISODE8_0.2', section(65537, [0, len(SCENES), M(221), M(45)]
          + [v for i in sorted(ITEMS) for v in ITEMS[i]] + [M(46)]))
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
